package com.garsavio.ob.ocsipra;

import java.util.Collection;

import javax.sip.message.Response;

/**
 * State kept for responses together with the PrackRequest objects added to and removed from it.
 */
interface ReliableResponseState {

    void onResponse(Response response);

    long getTimeout();

    void reset();

    boolean isComplete();

    void onFinalResponse(Response response);

    boolean remove(PrackRequest request);

    void add(PrackRequest request);

    boolean setActive(boolean complete);

    void addAll(Collection<PrackRequest> requests);
}

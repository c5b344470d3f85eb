package com.garsavio.ob.ocsipra;

import java.util.Collection;

import javax.sip.message.Response;

/**
 * State kept for the reliable provisional responses sent for one CSeq, together with the RAckInfo
 * objects that name them until they are acknowledged by a PRACK or expire.
 */
interface ReliableResponseState {

    void recordRSeq(Response response);

    long getRSeq();

    void advanceRSeq();

    void recordReliable(Response response);

    boolean isPrackReceived();

    boolean acknowledgePrack(RAckInfo request);

    void expireResponse(RAckInfo request);

    boolean hasPending(boolean sdp);

    void collectPending(Collection<RAckInfo> requests);
}

package com.garsavio.ob.ocsipra;

import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.sip.address.Address;
import javax.sip.header.RouteHeader;
import javax.sip.message.Response;

/**
 * A dialog whose state lives in the container's replicated storage (ReplicatedDialogSupport true).
 * Only the members DialogStateStore calls are declared here, so that the replicating classes
 * (ActivityAdopter, DialogStateStore) and with them FTSipResourceAdaptor compile; the replicated
 * state itself is not written yet (issue 12), so building one throws UnsupportedOperationException.
 * With ReplicatedDialogSupport false nothing builds one.
 */
final class ReplicatedDialogState extends Dialog2 {

    /**
     * A replicated copy of a confirmed local dialog.
     */
    ReplicatedDialogState(ActivityAdopter owner, DialogImpl local, ReplicatedStorage storage) {
        super(owner, local);
        throw notWritten();
    }

    /**
     * A replicated dialog for a forked final response.
     */
    ReplicatedDialogState(ActivityAdopter owner, ReplicatedStorage storage, DialogActivityHandle handle, HalfDialogKey key, Dialog2 parent, Address remoteTarget, SipDialogState state, RouteHeader[] routeSet) {
        super(owner, handle, key, parent.getLocalSeqNumber(), UNSET, parent.isSecure(), false, parent.isInvite(), parent.copyEntries(), state);
        throw notWritten();
    }

    /**
     * A replicated dialog loaded from its storage entry.
     */
    ReplicatedDialogState(ActivityAdopter owner, ReplicatedStorage.Entry entry, boolean rollbackTx) throws IOException {
        super(owner, new DataInputStream(new ByteArrayInputStream(entry.getValue())));
        throw notWritten();
    }

    private static UnsupportedOperationException notWritten() {
        return new UnsupportedOperationException("replicated dialog state is not written yet");
    }

    @Override
    boolean isReplicated() {
        return true;
    }

    void destroy() {
        throw notWritten();
    }

    void startActivity() {
        throw notWritten();
    }

    void onFinalResponse(Response response) {
        throw notWritten();
    }

    void onReliableProvisionalResponse(Response response) {
        throw notWritten();
    }

    @Override
    SipDialogActivity getSession() {
        throw notWritten();
    }

    @Override
    boolean isSecureTransport() {
        throw notWritten();
    }

    @Override
    RouteHeader[] getRouteSet() {
        throw notWritten();
    }

    @Override
    void setRouteSet(RouteHeader[] routeSet) {
        throw notWritten();
    }

    @Override
    Address getRemoteTarget() {
        throw notWritten();
    }

    @Override
    void setRemoteTarget(Address target) {
        throw notWritten();
    }

    @Override
    Address getLocalParty() {
        throw notWritten();
    }

    @Override
    Address getRemoteParty() {
        throw notWritten();
    }

    @Override
    TransactionActivity getAppDialog() {
        throw notWritten();
    }

    @Override
    void setAppDialog(TransactionActivity appDialog) {
        throw notWritten();
    }

    @Override
    void onDialogStart() {
        throw notWritten();
    }

    @Override
    void onDialogStop() {
        throw notWritten();
    }

    @Override
    boolean isValid() {
        throw notWritten();
    }

    @Override
    void onRefresh() {
        throw notWritten();
    }

    @Override
    int getRetryCount() {
        throw notWritten();
    }

    @Override
    protected int getStateCode() {
        throw notWritten();
    }

    @Override
    boolean isOpen() {
        throw notWritten();
    }

    @Override
    void setConfirmed(boolean confirmed) {
        throw notWritten();
    }

    @Override
    boolean isTerminating() {
        throw notWritten();
    }

    @Override
    void scheduleTask(Runnable task) {
        throw notWritten();
    }

    @Override
    void onTimeout() {
        throw notWritten();
    }
}

package com.garsavio.ob.ocsipra;

import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorage;
import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorageException;
import com.garsavio.slee.resources.sip.ra.CouldNotStartActivityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.locks.ReentrantLock;

import javax.sip.address.Address;
import javax.sip.header.RouteHeader;
import javax.sip.message.Response;
import javax.slee.transaction.SleeTransaction;

/**
 * A confirmed dialog kept in the container's replicated storage (ReplicatedDialogSupport true): its
 * state under its activity handle, and the handle under its dialog key, so that any node can find
 * and load it. An instance is the copy that one transaction works on, the transaction it was
 * created or loaded in. A change marks it, and the outermost onDialogStop writes it back through
 * writeState. A copy that began its own transaction to be loaded (rollbackTx) ends that
 * transaction there: it commits what it wrote, or rolls back when nothing changed.
 * @see {@link AbstractDialogState}.
 */
final class ReplicatedDialogState extends AbstractDialogState {

    private final ReentrantLock lock = new ReentrantLock();

    private final TransactionHelper txUtil;

    private final SleeTransaction transaction;

    private final ReplicatedStorage.Entry entry;

    private final SipDialogActivity session;

    private final Address localParty;
    private final Address remoteParty;

    private Address remoteTarget;

    private RouteHeader []routeSet;

    private int refreshCount;

    private boolean confirmed;

    private boolean terminating;

    /** Held by this node only: the transaction that made the dialog. */
    private TransactionActivity appDialog;

    private boolean ownsTransaction;

    private boolean changed;

    private boolean destroyed;

    /**
     * The replicated copy of a local dialog that has just been confirmed: its state is stored, and
     * the activity the SBBs hold reads its state from the storage from now on. The caller holds the
     * local dialog.
     */
    ReplicatedDialogState(ActivityAdopter owner, DialogImpl local, ReplicatedStorage storage) throws ReplicatedStorageException {
        super(owner, local);
        this.txUtil = owner.getContext().getTxUtil();
        this.transaction = txUtil.getSleeTransaction();
        this.localParty = local.getLocalParty();
        this.remoteParty = local.getRemoteParty();
        this.remoteTarget = local.getRemoteTarget();
        this.routeSet = local.getRouteSet();
        this.refreshCount = local.getStateCode();
        this.confirmed = local.isOpen();
        this.terminating = local.isTerminating();
        this.appDialog = local.getAppDialog();
        this.session = local.getSession();
        this.entry = store(storage);
        session.promoteToFT();
    }

    /**
     * A dialog made by a forked final response: a client dialog on the parent's parties and local
     * sequence, stored at once. Its activity is not started yet (see startActivity).
     */
    ReplicatedDialogState(ActivityAdopter owner, ReplicatedStorage storage, DialogActivityHandle handle, HalfDialogKey key, AbstractDialogState parent, Address remoteTarget, SipDialogState state, RouteHeader[] routeSet) throws ReplicatedStorageException {
        super(owner, handle, key, parent.getLocalSeqNumber(), UNSET, parent.isSecure(), false, parent.isInvite(), parent.copyEntries(), state);
        this.txUtil = owner.getContext().getTxUtil();
        this.transaction = txUtil.getSleeTransaction();
        this.localParty = parent.getLocalParty();
        this.remoteParty = parent.getRemoteParty();
        this.remoteTarget = remoteTarget;
        this.routeSet = routeSet;
        this.confirmed = false;
        this.terminating = true;
        this.session = new SipDialogActivity(owner, this);
        this.entry = store(storage);
    }

    /**
     * A dialog loaded from its storage entry. With rollbackTx the caller began the current
     * transaction for this load, and this copy ends it.
     */
    ReplicatedDialogState(ActivityAdopter owner, ReplicatedStorage.Entry entry, boolean rollbackTx) throws IOException {
        this(owner, entry, rollbackTx, new DataInputStream(new ByteArrayInputStream(entry.getValue())));
    }

    /**
     * Reads the fields writeState adds after AbstractDialogState's, in the same order.
     */
    private ReplicatedDialogState(ActivityAdopter owner, ReplicatedStorage.Entry entry, boolean rollbackTx, DataInput state) throws IOException {
        super(owner, state);
        this.txUtil = owner.getContext().getTxUtil();
        this.transaction = txUtil.getSleeTransaction();
        this.entry = entry;
        this.ownsTransaction = rollbackTx;
        try {
            this.localParty = readAddress(state);
            this.remoteParty = readAddress(state);
            this.remoteTarget = readAddress(state);
            int routes = state.readInt();
            if (routes >= 0) {
                routeSet = new RouteHeader[routes];
                for (int i = 0; i < routes; i++) {
                    routeSet[i] = (RouteHeader) owner.getHeaderFactory().createHeader(RouteHeader.NAME, state.readUTF());
                }
            }
        } catch (ParseException e) {
            throw new IOException("unreadable dialog state", e);
        }
        this.refreshCount = state.readInt();
        this.confirmed = state.readBoolean();
        this.terminating = state.readBoolean();
        this.session = new SipDialogActivity(owner, this);
    }

    /**
     * Stores the state under the handle, and the handle under the dialog key.
     */
    private ReplicatedStorage.Entry store(ReplicatedStorage storage) throws ReplicatedStorageException {
        ReplicatedStorage.Entry stored = storage.create(getDialogKey(), toBytes());
        storage.create(getDialogId(), getDialogKey().getData());
        return stored;
    }

    @Override
    void writeState(DataOutput state) throws IOException {
        super.writeState(state);
        writeAddress(state, localParty);
        writeAddress(state, remoteParty);
        writeAddress(state, remoteTarget);
        state.writeInt(routeSet == null ? -1 : routeSet.length);
        if (routeSet != null) {
            for (RouteHeader route : routeSet) {
                state.writeUTF(((BaseHeader) route).getValue());
            }
        }
        state.writeInt(refreshCount);
        state.writeBoolean(confirmed);
        state.writeBoolean(terminating);
    }

    private byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeState(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void writeAddress(DataOutput state, Address address) throws IOException {
        state.writeBoolean(address != null);
        if (address != null) {
            state.writeUTF(address.toString());
        }
    }

    private Address readAddress(DataInput state) throws IOException, ParseException {
        return state.readBoolean() ? owner.getAddressFactory().createAddress(state.readUTF()) : null;
    }

    /**
     * Removes the stored state; the entry of the dialog key is the caller's.
     */
    void destroy() throws ReplicatedStorageException {
        destroyed = true;
        entry.remove();
    }

    /**
     * Starts the activity of a forked dialog; one the SLEE refuses is cleaned up as the RA does
     * for any activity that could not start.
     */
    void startActivity() {
        try {
            owner.startDialogActivity(this);
        } catch (CouldNotStartActivityException e) {
            warnWithCause("could not start the activity of the forked dialog", e);
            owner.cleanupActivity(getDialogKey());
            return;
        }
        onDialogStart();
        try {
            setConfirmed(true);
        } finally {
            onDialogStop();
        }
    }

    void onFinalResponse(Response response) {
        onDialogStart();
        try {
            onRefresh();
            updateResponseCSeq(response);
        } finally {
            onDialogStop();
        }
    }

    void onReliableProvisionalResponse(Response response) {
        onDialogStart();
        try {
            processReliableResponse(response);
        } finally {
            onDialogStop();
        }
    }

    @Override
    boolean isReplicated() {
        return true;
    }

    @Override
    void onChange() {
        changed = true;
    }

    @Override
    void onDialogStart() {
        lock.lock();
    }

    /**
     * The outermost stop writes the changed state back, and ends the transaction this copy began.
     */
    @Override
    void onDialogStop() {
        try {
            if (lock.getHoldCount() == 1) {
                boolean written = writeBack();
                if (ownsTransaction && txUtil.getSleeTransaction() == transaction) {
                    ownsTransaction = false;
                    if (written) {
                        txUtil.commitAsyncDefault();
                    } else {
                        txUtil.asyncRollback();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private boolean writeBack() {
        if (!changed || destroyed) {
            return false;
        }
        changed = false;
        try {
            entry.setValue(toBytes());
            return true;
        } catch (ReplicatedStorageException e) {
            warnWithCause("failed to write the replicated dialog state", e);
            return false;
        }
    }

    /**
     * Valid within the transaction this copy belongs to, until it is destroyed.
     */
    @Override
    boolean isValid() {
        return !destroyed && transaction != null && transaction == txUtil.getSleeTransaction();
    }

    @Override
    SipDialogActivity getSession() {
        return session;
    }

    @Override
    boolean hasRouteSet() {
        assert(isValid());
        return routeSet != null && routeSet.length > 0;
    }

    @Override
    RouteHeader []getRouteSet() {
        assert(isValid());
        return routeSet;
    }

    @Override
    void setRouteSet(RouteHeader []routeSet) {
        assert(isValid());
        onChange();
        this.routeSet = routeSet;
    }

    @Override
    Address getRemoteTarget() {
        assert(isValid());
        return remoteTarget;
    }

    @Override
    void setRemoteTarget(Address remoteTarget) {
        assert(isValid());
        onChange();
        this.remoteTarget = remoteTarget;
    }

    @Override
    Address getLocalParty() {
        return localParty;
    }

    @Override
    Address getRemoteParty() {
        return remoteParty;
    }

    @Override
    TransactionActivity getAppDialog() {
        return appDialog;
    }

    @Override
    void setAppDialog(TransactionActivity appDialog) {
        this.appDialog = appDialog;
    }

    @Override
    void onRefresh() {
        assert(isValid());
        onChange();
        ++refreshCount;
    }

    @Override
    int getRetryCount() {
        assert(isValid());
        assert(refreshCount >= 1);
        onChange();
        return --refreshCount;
    }

    @Override
    protected int getStateCode() {
        return refreshCount;
    }

    @Override
    boolean isOpen() {
        assert(isValid());
        return confirmed;
    }

    @Override
    void setConfirmed(boolean confirmed) {
        assert(isValid());
        onChange();
        this.confirmed = confirmed;
    }

    @Override
    boolean isTerminating() {
        return terminating;
    }

    /**
     * A task cannot wait in a copy that lasts one transaction; and the activity of a replicated
     * dialog is started before anything waits for it (a local dialog is replicated once it is
     * open, a forked one starts its activity as it is made). So a task runs at once.
     */
    @Override
    void scheduleTask(Runnable action) {
        action.run();
    }

    @Override
    void onTimeout() {
        // nothing waits
    }
}

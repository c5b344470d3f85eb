/*
 * Holds the persistent state of one SIP dialog: its identity, role flags, local and remote CSeq
 * numbers, current SipDialogState, last-activity time, subscription entries and pending keys, and
 * per-CSeq trackers for reliable provisional responses sent and received. The local CSeq and each
 * tracker's RSeq live in small strategy objects that move from no value to an initial value to an
 * incrementing value by replacing themselves in their owner's field. Mutators call the onChange
 * hook so subclasses can react to every change. writeState and the DataInput constructor must
 * handle fields in exactly the same order, and the copy constructor clones the tracker maps by
 * writing them to an in-memory stream and reading them back.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.header.RSeqHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;

/**
 * Subclasses supply the route set, remote target, parties, application dialog, lifecycle hooks and
 * validity check; this base class owns the sequence numbers, state switching, subscription
 * bookkeeping and reliable-response tracking.
 */
abstract class AbstractDialogState {
    protected final DialogActivityHandler owner;
    protected final Tracer tracer;

    private final DialogActivityHandle dialogKey;
    private final boolean secure;
    private final boolean server;

    private boolean invite;
    private HalfDialogKey dialogId;
    private LocalSeqState localSeq;
    private long remoteCSeq;
    private SipDialogState state;
    /**
     * Both start at UNSET (-1); lastActivity is serialized only when positive, so a dialog that
     * was never touched restores as UNSET.
     */
    private long responseCSeq = UNSET;
    private long lastActivity = UNSET;

    /**
     * Null until the first putEntry; a TreeMap keeps ids in ascending order, so writeEntries emits
     * them sorted.
     */
    private Map<Long, SubscriptionKey> entries = null;
    /**
     * Null until the first addPending; add does not check for duplicates, so the same key can
     * appear more than once.
     */
    private List<SubscriptionKey> pending = null;

    protected AbstractDialogState(DialogActivityHandler owner,
                      DialogActivityHandle dialogKey, HalfDialogKey dialogId,
                      long localCSeq, long remoteCSeq, boolean secure, boolean server,
                      boolean invite, Map<Long, SubscriptionKey> entries,
                      SipDialogState state) {
        this.owner = owner;
        this.dialogKey = dialogKey;
        this.dialogId = dialogId;
        // A localCSeq of UNSET (-1) selects NoLocalSeq, so the first advance or update chooses a
        // value; any other number, including 0, becomes the initial value.
        this.localSeq = localCSeq == UNSET ? new NoLocalSeq() : new InitialLocalSeq(localCSeq);
        this.remoteCSeq = remoteCSeq;
        this.secure = secure;
        this.server = server;
        this.invite = invite;
        this.state = state;

        this.tracer = owner.getContext().getResourceAdaptorContext().getTracer("dialog.state");
        // The map is stored by reference, so the caller and this state share the same instance.
        this.entries = entries;
    }

    /**
     * Builds an independent copy of another state for a different owner, sharing immutable
     * identity values but cloning every mutable collection and strategy.
     */
    protected AbstractDialogState(DialogActivityHandler owner, AbstractDialogState previous) {
        this.owner = owner;
        this.dialogKey = previous.dialogKey;
        this.dialogId = previous.dialogId;
        // copyFor creates the strategy as an inner object of this instance; reusing the previous
        // object would make its advances write to the previous dialog's localSeq field.
        this.localSeq = previous.localSeq.copyFor(this);
        this.remoteCSeq = previous.remoteCSeq;
        this.secure = previous.secure;
        this.server = previous.server;
        this.invite = previous.invite;
        this.state = previous.state;
        this.tracer = owner.getContext().getResourceAdaptorContext().getTracer("dialog.state");
        this.responseCSeq = previous.responseCSeq;
        this.lastActivity = previous.lastActivity;
        // New collections are made so later puts and removes on either state do not affect the
        // other; the SubscriptionKey objects inside are still shared.
        this.entries = previous.copyEntries();
        this.pending = previous.copyPending();
        // The inner tracker objects are bound to their enclosing instance, so they are rebuilt by
        // serializing the previous state's maps into a byte buffer and reading them back as
        // trackers owned by this instance; reliable trackers must be written and read before
        // rel100 trackers. Any IOException is rethrown unchecked.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            previous.writeReliableResponses(out);
            previous.writeRel100Responses(out);
            out.flush();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            readReliableResponses(in);
            readRel100Responses(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Restores a state written by writeState; every read here must stay in the same order and
     * format as the matching write, or all later fields are misread.
     */
    protected AbstractDialogState(DialogActivityHandler owner, DataInput state) throws IOException {
        this.owner = owner;
        this.dialogKey = new DialogActivityHandle(state);
        this.dialogId = HalfDialogKey.read(state);
        this.secure = state.readBoolean();
        this.server = state.readBoolean();
        this.invite = state.readBoolean();
        this.localSeq = readLocalSeq(state);
        this.remoteCSeq = state.readLong();
        this.responseCSeq = state.readLong();
        this.state = SipDialogState.fromStateId(state.readInt());
        // A false flag means no timestamp follows, and the field falls back to UNSET.
        this.lastActivity = state.readBoolean() ? state.readLong() : UNSET;
        readEntries(state);
        readReliableResponses(state);
        readRel100Responses(state);
        this.tracer = owner.getContext().getResourceAdaptorContext().getTracer("dialog.state");
    }

    /**
     * Write the state of this dialog.
     */
    void writeState(DataOutput state) throws IOException {
        // Write order: dialog key, dialog id, secure, server and invite flags, local sequence,
        // remote CSeq, response CSeq, state id, optional last activity, entries and pending keys,
        // reliable trackers, rel100 trackers.
        dialogKey.write(state);
        dialogId.write(state);
        state.writeBoolean(secure);
        state.writeBoolean(server);
        state.writeBoolean(invite);
        writeLocalSeq(state);
        state.writeLong(remoteCSeq);
        state.writeLong(responseCSeq);
        state.writeInt(this.state.getStateId());
        // Only a positive timestamp is written; UNSET or zero writes a false flag and reads back
        // as UNSET.
        if (lastActivity > 0) {
            state.writeBoolean(true);
            state.writeLong(lastActivity);
        } else state.writeBoolean(false);
        writeEntries(state);
        writeReliableResponses(state);
        writeRel100Responses(state);
    }

    DialogActivityHandle getDialogKey() {
        return dialogKey;
    }

    abstract SipDialogActivity getSession();

    HalfDialogKey getDialogId() {
        // These assertions only run when the JVM has assertions enabled; otherwise an invalid
        // dialog still returns its values.
        assert isValid();

        return dialogId;
    }

    void setDialogId(HalfDialogKey dialogId) {
        assert isValid();

        // The hook runs before the field changes, so it still sees the old dialog id.
        onChange();
        this.dialogId = dialogId;
    }

    boolean isServer() {
        return server;
    }

    boolean isSecure() {
        return secure;
    }

    boolean isInvite() {
        return invite;
    }

    void setInvite(boolean invite) {
        this.invite = invite;
    }

    abstract boolean hasRouteSet();

    abstract RouteHeader[] getRouteSet();

    abstract void setRouteSet(RouteHeader[] routeSet);

    abstract Address getRemoteTarget();

    abstract void setRemoteTarget(Address target);

    abstract Address getLocalParty();

    abstract Address getRemoteParty();

    String getLocalTag() {
        assert isValid();

        return dialogId.getLocalTag();
    }

    String getRemoteTag() {
        assert isValid();

        return dialogId.getRemoteTag();
    }

    boolean hasRemoteCSeq() {
        assert isValid();

        // UNSET (-1) means no remote CSeq has been recorded yet.
        return remoteCSeq != UNSET;
    }

    long getLocalSeqNumber() {
        assert isValid();

        // Returns UNSET while no local number has been chosen.
        return localSeq.getValue();
    }

    long getRemoteCSeq() {
        assert isValid();

        return remoteCSeq;
    }

    void setRemoteCSeq(long remoteCSeq) {
        assert isValid();

        onChange();
        this.remoteCSeq = remoteCSeq;
    }

    /**
     * From no value, advance chooses an initial number without incrementing; from an initial
     * number it switches to incrementing, e.g. initial 100 gives 101 on the first advance and 102
     * on the next.
     */
    void advanceLocalSeq() {
        assert isValid();

        localSeq.advance();
    }

    /**
     * A request's CSeq is adopted only while no number has been chosen or only the initial one is
     * held; once numbers increment, requests are ignored.
     */
    void updateLocalSeq(Request request) {
        assert isValid();

        localSeq.updateFrom(request);
    }

    /**
     * Dispatch a state event based on the current state.
     */
    void fireStateEvent() {
        assert isValid();

        // The current state object decides which event to raise for this dialog.
        this.state.recoverDialog(owner, this);
    }

    SipDialogState getState() {
        return state;
    }

    void setState(SipDialogState state) {
        assert isValid();

        // Setting the same state returns early, so no trace, no onChange and no exit or enter
        // hooks run.
        if (state == this.state) {
            return;
        }
        if (isTraceEnabled()) {
            trace(this.state + " -> " + state);
        }

        onChange();
        // onExit runs while the field still holds the old state and onEnter after the switch, so
        // each hook sees this dialog in its own state.
        this.state.onExit(owner, this);
        this.state = state;
        this.state.onEnter(owner, this);
    }

    abstract TransactionActivity getAppDialog();

    abstract void setAppDialog(TransactionActivity appDialog);

    /**
     * A dialog is considered expired when more than 40 seconds have passed since its last recorded activity.
     */
    boolean isExpired() {
        // Example: touched at time T, the dialog becomes expired once the clock passes T + 40000
        // ms; exactly 40000 ms later it is not yet expired, and a dialog never touched (UNSET)
        // never expires.
        return lastActivity > 0 && (System.currentTimeMillis() - lastActivity > 40000L);
    }

    void touch() {
        // set lastActivity to the current system time
        lastActivity = System.currentTimeMillis();
        // Here the hook runs after the field changes, unlike the setters that call it first.
        onChange();
    }

    abstract void onDialogStart();

    abstract void onDialogStop();

    abstract boolean isValid();

    // hook called whenever the dialog state changes
    void onChange() {
    }

    /**
     * A null response resets the value to UNSET; otherwise the sequence number is taken from the
     * response's CSeq header.
     */
    void updateResponseCSeq(Response response) {
        onChange();
        this.responseCSeq = response == null
                ? UNSET
                : ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber();
    }

    long getResponseCSeq() {
        return responseCSeq;
    }

    abstract void onRefresh();

    abstract int getRetryCount();

    protected abstract int getStateCode();

    /**
     * Checks the RSeq of a received reliable provisional response against the sequence expected for its CSeq.
     * Returns false if the response should be dropped.
     */
    boolean processReliableResponse(Response response) {
        assert isValid();

        // The RSeq header is looked up by name and cast to the library's RSeqHeader type.
        RSeqHeader hRseq = (RSeqHeader) response.getHeader("RSeq");
        String toTag = ((ToHeader) response.getHeader(ToHeader.NAME)).getTag();

        // Both checks run before a tracker is looked up, so a dropped response never creates an
        // entry for its CSeq.
        if (hRseq == null) {
            trace("reliable provisional response missing RSeq header, dropping");
            return false;
        }

        if (toTag == null) {
            trace("reliable provisional response missing To tag, dropping");
            return false;
        }

        long rseq = hRseq.getSeq();
        // Each CSeq number has its own tracker, created on first use, so RSeq ordering is checked
        // separately for every request's provisional responses.
        Rel100Tracker tracker = getRel100Tracker(((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber());
        return tracker.acceptRel100(rseq);
    }

    Rel100Tracker getRel100Tracker(long cs) {
        assert isValid();

        // The map is created lazily; repeated calls with the same CSeq return the same tracker, so
        // its RSeq history accumulates.
        if (rel100Responses == null) {
            rel100Responses = new HashMap<Long, Rel100State>();
        }
        Rel100State tracker = rel100Responses.get(cs);
        if (tracker == null) {
            tracker = new Rel100State();
            rel100Responses.put(cs, tracker);
        }
        return tracker;
    }

    ReliableResponseState getReliableTracker(long cs) {
        assert isValid();

        // Same lazy creation as for rel100 trackers; each CSeq of a request answered reliably gets
        // one ReliableState.
        if (reliableResponses == null) {
            reliableResponses = new HashMap<Long, ReliableState>();
        }
        ReliableState tracker = reliableResponses.get(cs);
        if (tracker == null) {
            tracker = new ReliableState();
            reliableResponses.put(cs, tracker);
        }
        return tracker;
    }

    /**
     * Hands all pending reliable provisional responses to the scheduler.
     */
    void flushReliableResponses() {
        assert isValid();

        // schedule retransmit timers
        if (reliableResponses == null || reliableResponses.isEmpty()) return;

        // collect up all pending provisional responses that need to have a retransmit timer run
        Collection<RAckInfo> activitiesToRetransmit = new HashSet<RAckInfo>();
        // Every tracker adds the keys of its unacknowledged responses; if all trackers are empty
        // the scheduler still receives an empty set.
        for (ReliableState rs : reliableResponses.values()) {
            rs.collectPending(activitiesToRetransmit);
        }
        // The whole set is handed over keyed by this dialog's handle in one call.
        owner.getActivityTestScheduler().scheduleReliableFlush(dialogKey, activitiesToRetransmit);
    }

    void putEntry(long id, SubscriptionKey key) {
        assert isValid();

        // onChange is signalled before the put, even when the same id is replaced with an equal
        // key.
        onChange();
        if (entries == null) {
            entries = new TreeMap<Long, SubscriptionKey>();
        }
        entries.put(id, key);
    }

    /**
     * Returns null when no entries exist or the id is unknown; onChange fires only when something
     * was actually removed.
     */
    SubscriptionKey removeEntry(long id) {
        assert isValid();

        if (entries == null) {
            return null;
        }
        SubscriptionKey key = entries.remove(id);
        if (key != null) {
            onChange();
        }
        return key;
    }

    protected Map<Long, SubscriptionKey> copyEntries() {
        return entries == null ? null : new TreeMap<Long, SubscriptionKey>(entries);
    }

    protected List<SubscriptionKey> copyPending() {
        return pending == null ? null : new ArrayList<SubscriptionKey>(pending);
    }

    /**
     * The list starts with capacity one because a dialog usually holds few pending keys.
     */
    void addPending(SubscriptionKey key) {
        assert isValid();

        onChange();
        if (pending == null) {
            pending = new ArrayList<SubscriptionKey>(1);
        }
        pending.add(key);
    }

    /**
     * Removal first looks for an equal key; if none is found and the given key is ackable, the
     * first pending key that reports itself acked is removed instead. Example: pending [A not
     * acked, B acked], removing an ackable C absent from the list removes B and returns true.
     */
    boolean removePending(SubscriptionKey key) {
        assert isValid();

        if (pending == null) {
            return false;
        }
        boolean found = pending.remove(key)
                || (key.isAckable()
                && removeAckedPending());
        if (found) {
            onChange();
        }
        return found;
    }

    /**
     * Removes the first acked key from the pending list.
     */
    private boolean removeAckedPending() {
        // The iterator's remove is used so the list can be changed while walking it; the loop
        // stops after the first acked key.
        if (pending != null) {
            Iterator<SubscriptionKey> it = pending.iterator();
            while (it.hasNext()) {
                SubscriptionKey key = it.next();
                if (key.isAcked()) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matching uses the keys' equals method, the same test that removePending tries first.
     */
    boolean containsPending(SubscriptionKey key) {
        return pending != null && pending.contains(key);
    }

    /**
     * Format: presence flag, count, then id and key pairs; then presence flag, count and keys for
     * the pending list. A null collection writes false and reads back as null, while an empty one
     * writes true with count zero and reads back empty.
     */
    private void writeEntries(DataOutput state) throws IOException {
        if (entries != null) {
            state.writeBoolean(true);
            Set<Map.Entry<Long, SubscriptionKey>> es = entries.entrySet();
            state.writeInt(es.size());
            for (Map.Entry<Long, SubscriptionKey> e : es) {
                state.writeLong(e.getKey());
                e.getValue().write(state);
            }
        } else state.writeBoolean(false);

        if (pending != null) {
            state.writeBoolean(true);
            state.writeInt(pending.size());
            for (SubscriptionKey key : pending) {
                key.write(state);
            }
        } else state.writeBoolean(false);
    }

    /**
     * Mirrors writeEntries exactly, rebuilding entries as a TreeMap so ordering survives a
     * restore.
     */
    private void readEntries(DataInput state) throws IOException {
        if (state.readBoolean()) {
            entries = new TreeMap<Long, SubscriptionKey>();
            int count = state.readInt();
            for (int i = 0; i < count; i++) {
                long key = state.readLong();
                SubscriptionKey event = new SubscriptionKey(state);
                entries.put(key, event);
            }
        } else {
            entries = null;
        }

        if (state.readBoolean()) {
            int count = state.readInt();
            pending = new ArrayList<SubscriptionKey>(count);
            for (int i = 0; i < count; i++) {
                SubscriptionKey key = new SubscriptionKey(state);
                pending.add(key);
            }
        } else {
            pending = null;
        }
    }

    // -- client request number strategies ---------------------------------

    private abstract class LocalSeqState {
        /**
         * Local CSeq strategy: implementations replace the outer localSeq field to move from
         * NoLocalSeq to InitialLocalSeq to NextLocalSeq, and the shown transitions never move back
         * to NoLocalSeq.
         */
        abstract void updateFrom(Request request);

        abstract long getValue();

        abstract void advance();

        abstract LocalSeqState copyFor(AbstractDialogState newDialog);
    }

    private class NoLocalSeq extends LocalSeqState {
        @Override
        void updateFrom(Request request) {
            // The request's CSeq wins when present; otherwise a random start in the range 0 to
            // 999999 is chosen.
            LocalSeqState state = null;
            if (request != null) {
                CSeqHeader cSeqHeader = (CSeqHeader)request.getHeader(CSeqHeader.NAME);
                if (cSeqHeader != null) {
                    state = new InitialLocalSeq(cSeqHeader.getSeqNumber());
                }
            }
            if (state == null) {
                // fall back on using a random number to initialise the cseq state
                state = new InitialLocalSeq((long)(Math.random() * 1000000));
            }
            if (isTraceEnabled()) {
                trace("initial local sequence number: " + state.getValue());
            }
            // This object is discarded by replacing the outer field, and onChange follows so the
            // new number is recorded.
            localSeq = state;
            onChange();
        }

        @Override
        long getValue() {
            return UNSET;
        }

        @Override
        void advance() {
            // Advancing from no value only chooses the initial number; a second advance is what
            // first increments it.
            updateFrom(null);
        }

        @Override
        LocalSeqState copyFor(AbstractDialogState newDialog) {
            // The new instance is created as an inner object of the target dialog so its updates
            // go to that dialog's field.
            return newDialog.new NoLocalSeq();
        }
    }

    private class InitialLocalSeq extends LocalSeqState {
        private final long seq;

        InitialLocalSeq(long seq) {
            this.seq = seq;
        }

        @Override
        void updateFrom(Request request) {
            // Requests without a CSeq header are ignored, and an unchanged number returns without
            // calling onChange.
            if (request != null) {
                CSeqHeader cSeq = (CSeqHeader)request.getHeader(CSeqHeader.NAME);
                if (cSeq != null) {
                    long localSeq = cSeq.getSeqNumber();
                    if (localSeq == seq) {
                        return;
                    }
                    AbstractDialogState.this.localSeq = new InitialLocalSeq(localSeq);
                    if (isTraceEnabled()) {
                        trace("updated initial local sequence number: " + localSeq);
                    }
                    onChange();
                }
            }
        }

        @Override
        long getValue() {
            return seq;
        }

        @Override
        void advance() {
            // The field is replaced with an incrementing strategy starting at the initial value,
            // and that new object is advanced, so initial 100 becomes 101.
            localSeq = new NextLocalSeq(seq);
            localSeq.advance();
        }

        @Override
        LocalSeqState copyFor(AbstractDialogState newDialog) {
            return newDialog.new InitialLocalSeq(seq);
        }
    }

    private class NextLocalSeq extends LocalSeqState {
        private long seq;

        NextLocalSeq(long seq) {
            this.seq = seq;
        }

        /**
         * Once numbers are incrementing, CSeq values on requests no longer reset the local
         * sequence.
         */
        @Override
        void updateFrom(Request request) {
            // ignore
        }

        @Override
        long getValue() {
            return seq;
        }

        @Override
        void advance() {
            seq = seq + 1;
            if (isTraceEnabled()) {
                trace("next local sequence number: " + seq);
            }
            onChange();
        }

        @Override
        LocalSeqState copyFor(AbstractDialogState newDialog) {
            return newDialog.new NextLocalSeq(seq);
        }
    }

    /**
     * Reads the format written by writeLocalSeq: a validity flag, then an initial flag and the
     * number only when valid.
     */
    private LocalSeqState readLocalSeq(DataInput state) throws IOException {
        boolean valid = state.readBoolean();
        if (valid) {
            boolean initial = state.readBoolean();
            long seq = state.readLong();
            return initial ? new InitialLocalSeq(seq) : new NextLocalSeq(seq);
        } else {
            return new NoLocalSeq();
        }
    }

    private void writeLocalSeq(DataOutput state) throws IOException {
        // NoLocalSeq writes a single false flag and no number.
        boolean valid = !(localSeq instanceof NoLocalSeq);
        state.writeBoolean(valid);
        if (valid) {
            boolean initial = localSeq instanceof InitialLocalSeq;
            state.writeBoolean(initial);
            state.writeLong(localSeq.getValue());
        }
    }

    // -- response tracking strategies -------------------------------------

    private Map<Long, ReliableState> reliableResponses = null;

    /**
     * Base for both tracker kinds: holds the current RSeq strategy in the strategy field, which
     * the nested value classes replace on their enclosing tracker.
     */
    private abstract class RSeqState {
        /**
         * Every new tracker starts with no RSeq; the reading constructor overwrites this with the
         * restored value.
         */
        RSeqValue strategy = new NoRSeq();

        RSeqState() {
        }

        /**
         * Mirrors writeRSeq: a validity flag, then an initial flag and the RSeq only when valid.
         */
        RSeqState(DataInput state) throws IOException {
            boolean valid = state.readBoolean();
            if (valid) {
                boolean initial = state.readBoolean();
                long rseq = state.readLong();
                strategy = initial ? new InitialRSeq(rseq) : new NextRSeq(rseq);
            } else {
                strategy = new NoRSeq();
            }
        }

        private abstract class RSeqValue {
            abstract void updateFrom(Response response);

            abstract long getValue();

            abstract void advance();

            /**
             * Non-positive and unchanged values are ignored; anything else becomes an incrementing
             * strategy at that value. Example: from UNSET, setValue(5) stores 5, a second
             * setValue(5) does nothing and setValue(0) does nothing.
             */
            void setValue(long value) {
                if (value <= 0 || value == getValue()) {
                    return;
                } else {
                    strategy = new NextRSeq(value);
                    if (isTraceEnabled()) {
                        trace("new RSeq: " + value);
                    }
                    onChange();
                }
            }
        }

        private class NoRSeq extends RSeqValue {
            @Override
            void updateFrom(Response response) {
                // The response's RSeq wins when present; otherwise a random start from 1 to
                // 1000000 is chosen, so the fallback is always positive.
                RSeqValue seq = null;

                if (response != null) {
                    RSeqHeader hRseq = (RSeqHeader)response.getHeader("RSeq");
                    if (hRseq != null) {
                        seq = new InitialRSeq(hRseq.getSeq());
                    }
                }
                if (seq == null) {
                    // fall back on using a random number to initialise the rseq state
                    seq = new InitialRSeq((long)(Math.random() * 1000000) + 1);
                }
                if (isTraceEnabled()) {
                    trace("initial RSeq: " + seq.getValue());
                }
                strategy = seq;
                onChange();
            }

            @Override
            long getValue() {
                // UNSET is negative, which is how acceptRel100 recognises that no response has
                // been seen yet.
                return UNSET;
            }

            @Override
            void advance() {
                // As with the local sequence, advancing from no value only chooses the initial
                // RSeq.
                updateFrom(null);
            }

        }

        private class InitialRSeq extends RSeqValue {
            private final long initialValue;

            InitialRSeq(long initialValue) {
                this.initialValue = initialValue;
            }

            @Override
            void updateFrom(Response response) {
                // A response without an RSeq header is ignored, and an unchanged value returns
                // without calling onChange.
                if (response != null) {
                    RSeqHeader hRSeq = (RSeqHeader)response.getHeader("RSeq");
                    if (hRSeq != null) {
                        long initialRSeq = hRSeq.getSeq();
                        if (initialRSeq == initialValue) {
                            return;
                        }
                        strategy = new InitialRSeq(initialRSeq);
                        if (isTraceEnabled()) {
                            trace("updated initial RSeq: " + initialRSeq);
                        }
                        onChange();
                    }
                }
            }

            @Override
            long getValue() {
                return initialValue;
            }

            @Override
            void advance() {
                // Switches to incrementing from the initial value and advances once, so initial 7
                // becomes 8.
                strategy = new NextRSeq(initialValue);
                strategy.advance();
            }
        }

        private class NextRSeq extends RSeqValue {
            private long value;

            NextRSeq(long value) {
                this.value = value;
            }

            /**
             * Once RSeq values increment, RSeq headers on responses no longer reset the sequence.
             */
            @Override
            void updateFrom(Response response) {
                // ignore
            }

            @Override
            long getValue() {
                return value;
            }

            @Override
            void advance() {
                value = value + 1;
                if (isTraceEnabled()) {
                    trace("next RSeq: " + value);
                }
                onChange();
            }
        }

        /**
         * ReliableState overrides this to append its PRACK count and pending responses after these
         * fields.
         */
        void writeRSeq(DataOutput state) throws IOException {
            boolean valid = !(strategy instanceof NoRSeq);
            state.writeBoolean(valid);
            if (valid) {
                boolean initial = strategy instanceof InitialRSeq;
                state.writeBoolean(initial);
                state.writeLong(strategy.getValue());
            }
        }
    }

    // -- rel100 response tracking -----------------------------------------

    private class Rel100State extends RSeqState implements Rel100Tracker {
        /**
         * Tracks the RSeq of reliable provisional responses received for one CSeq, accepting only
         * the next number in sequence.
         */
        Rel100State() {
            super();
        }

        Rel100State(DataInput state) throws IOException {
            super(state);
        }

        @Override
        public boolean acceptRel100(long rseq) {
            // With no RSeq yet any value is accepted; afterwards only current + 1 is accepted.
            // Example: current 7 accepts 8, drops 7 as a retransmission, and drops 6 or 9 as out
            // of order. A first RSeq of zero or less is accepted but not stored, because setValue
            // ignores it, so the next response is again treated as the first.
            long current = strategy.getValue();
            if (current < 0) {
                if (isTraceEnabled()) {
                    trace("received first rel100 response, RSeq=" + rseq);
                }
                strategy.setValue(rseq);
            } else if (rseq != current + 1) {
                if (rseq == current) {
                    if (isTraceEnabled()) {
                        trace("received retransmitted rel100 response, RSeq=" + rseq + ", dropping");
                    }
                    return false;
                } else {
                    if (isTraceEnabled()) {
                        trace("received out-of-order rel100 response, RSeq=" + rseq + ", expected " +
                                (current + 1) + ", dropping");
                    }
                    return false;
                }
            } else {
                if (isTraceEnabled()) {
                    trace("received subsequent rel100 response, RSeq=" + rseq);
                }
                strategy.setValue(rseq);
            }
            return true;
        }

        @Override
        public long getRSeq() {
            // Returns the last accepted RSeq, or UNSET if none has been stored.
            assert isValid();

            return strategy.getValue();
        }

    }

    /**
     * Tracks reliable provisional responses sent for one CSeq: the RSeq allocator, responses still
     * awaiting a PRACK, and how many PRACKs matched.
     */
    private class ReliableState extends RSeqState implements ReliableResponseState {

        // reliable responses that have been sent with a sequence number allocated but no prack received yet
        private Map<RAckInfo, Boolean> pendingResponses = null;
        // number of PRACKs matched for this CSeq
        private int prackCount = 0;

        ReliableState() {
            super();
        }

        /**
         * Reads the RSeq part via the base constructor, then the PRACK count and the pending map,
         * in the order the writeRSeq override writes them.
         */
        ReliableState(DataInput state) throws IOException {
            super(state);
            prackCount = state.readInt();
            if (state.readBoolean()) {
                int count = state.readInt();
                pendingResponses = new HashMap<RAckInfo, Boolean>();
                for (int i = 0; i < count; i++) {
                    RAckInfo rack = new RAckInfo(state);
                    pendingResponses.put(rack, state.readBoolean());
                }
            } else {
                pendingResponses = null;
            }
        }

        @Override
        public void recordRSeq(Response response) {
            // Adopts the response's RSeq only while no number is held or only the initial one is;
            // once incrementing, this has no effect.
            strategy.updateFrom(response);
        }

        @Override
        public long getRSeq() {
            return strategy.getValue();
        }

        @Override
        public void advanceRSeq() {
            strategy.advance();
        }

        @Override
        public void recordReliable(Response response) {
            // The pending key combines the response's RSeq and CSeq numbers; recording the same
            // pair again overwrites its SDP flag.
            if (pendingResponses == null) {
                pendingResponses = new HashMap<RAckInfo, Boolean>();
            }
            RAckInfo ra = new RAckInfo(((RSeqHeader)response.getHeader("RSeq")).getSeq(),
                    ((CSeqHeader)response.getHeader(CSeqHeader.NAME)).getSeqNumber());

            ContentTypeHeader hContentType = (ContentTypeHeader)response.getHeader(ContentTypeHeader.NAME);
            // The SDP flag is true only when the response has a body and its content type is
            // application/sdp, compared without case.
            boolean sdp = response.getContent() != null && hContentType.getContentType().equalsIgnoreCase("application") &&
                    hContentType.getContentSubType().equalsIgnoreCase("sdp");
            pendingResponses.put(ra, sdp);

            // Each recorded response is also handed to the activity scheduler with this dialog's
            // key before onChange fires.
            owner.getActivityTestScheduler().recordReliableResponse(getDialogKey(), ra, response);
            onChange();
        }

        @Override
        public boolean isPrackReceived() {
            return prackCount > 0;
        }

        @Override
        public boolean acknowledgePrack(RAckInfo ra) {
            // Only a key still pending counts, so a repeated PRACK for the same response returns
            // false, leaves the count unchanged and does not notify the scheduler again.
            if (pendingResponses != null && pendingResponses.remove(ra) != null) {
                prackCount++;
                if (isTraceEnabled()) {
                    trace("PRACK matched reliable response " + ra + ", stop retransmits");
                }

                owner.getActivityTestScheduler().acknowledgePrack(getDialogKey(), ra);
                onChange();
                return true;
            }
            return false;
        }

        @Override
        public void expireResponse(RAckInfo ra) {
            // Unlike acknowledgePrack, this removes the key without counting a PRACK or telling
            // the scheduler.
            if (pendingResponses != null && pendingResponses.remove(ra) != null) {
                if (isTraceEnabled()) {
                    trace("reliable response " + ra + " expired");
                }
                onChange();
            }
        }

        @Override
        public boolean hasPending(boolean sdp) {
            // With sdp true the result reports whether any pending response carried SDP; with sdp
            // false, whether any response is pending at all. Example: one pending response without
            // SDP gives false for true and true for false.
            if (pendingResponses == null) return false;
            if (sdp) {
                for (Boolean v : pendingResponses.values()) {
                    if (v.booleanValue()) {
                        return true;
                    }
                }
                return false;
            } else {
                return !pendingResponses.isEmpty();
            }
        }

        @Override
        public void collectPending(Collection<RAckInfo> activities) {
            // Adds only keys, not SDP flags, so the collector learns which responses remain
            // unacknowledged.
            if (pendingResponses == null || pendingResponses.isEmpty()) {
                return;
            }
            activities.addAll(pendingResponses.keySet());
        }

        @Override
        void writeRSeq(DataOutput state) throws IOException {
            // The base RSeq fields come first, matching the order the reading constructor consumes
            // them.
            super.writeRSeq(state);

            state.writeInt(prackCount);
            if (pendingResponses != null) {
                state.writeBoolean(true);
                Set<Map.Entry<RAckInfo, Boolean>> es = pendingResponses.entrySet();
                state.writeInt(es.size());
                for (Map.Entry<RAckInfo, Boolean> e : es) {
                    e.getKey().write(state);
                    state.writeBoolean(e.getValue());
                }
            } else {
                state.writeBoolean(false);
            }
        }
    }

    // ---------------------------------------------------------------------

    private void writeReliableResponses(DataOutput state) throws IOException {
        // A null map and an empty map both write a count of zero, which reads back as a null map.
        if (reliableResponses == null || reliableResponses.isEmpty()) {
            state.writeInt(0);
            return;
        }

        // Each entry is the CSeq number followed by that tracker's RSeq and pending data.
        state.writeInt(reliableResponses.size());
        for (Map.Entry<Long, ReliableState> ee : reliableResponses.entrySet()) {
            state.writeLong(ee.getKey());
            ee.getValue().writeRSeq(state);
        }
    }

    private void writeRel100Responses(DataOutput state) throws IOException {
        // Same format as the reliable trackers, but each tracker writes only its RSeq fields.
        if (rel100Responses == null || rel100Responses.isEmpty()) {
            state.writeInt(0);
            return;
        }

        state.writeInt(rel100Responses.size());
        for (Map.Entry<Long, Rel100State> ee : rel100Responses.entrySet()) {
            state.writeLong(ee.getKey());
            ee.getValue().writeRSeq(state);
        }
    }

    private void readReliableResponses(DataInput state) throws IOException {
        int count = state.readInt();
        // A zero count leaves the map null, so getReliableTracker creates it again on demand.
        if (count == 0) {
            reliableResponses = null;
        } else {
            reliableResponses = new HashMap<Long, ReliableState>();
            for (int i = 0; i < count; i++) {
                long key = state.readLong();
                ReliableState tracker = new ReliableState(state);
                reliableResponses.put(key, tracker);
            }
        }
    }

    private void readRel100Responses(DataInput state) throws IOException {
        int count = state.readInt();
        // A zero count leaves the map null, so getRel100Tracker creates it again on demand.
        if (count == 0) {
            rel100Responses = null;
        } else {
            rel100Responses = new HashMap<Long, Rel100State>();
            for (int i = 0; i < count; i++) {
                long key = state.readLong();
                Rel100State tracker = new Rel100State(state);
                rel100Responses.put(key, tracker);
            }
        }
    }

    /**
     * Field initializers run before any constructor body, so this null is set before the
     * constructors fill the map and does not overwrite them.
     */
    private Map<Long, Rel100State> rel100Responses = null;

    abstract boolean isOpen();

    //
    // support methods
    //
    abstract void setConfirmed(boolean confirmed);

    abstract boolean isTerminating();

    abstract void scheduleTask(Runnable task);

    abstract void onTimeout();

    boolean isTraceEnabled() {
        // Callers check this before building trace strings so concatenation is skipped when finest
        // logging is off.
        return tracer.isFinestEnabled();
    }

    void trace(Object message) {
        // The level is checked again here, so unguarded calls log nothing when finest logging is
        // off.
        if (tracer.isFinestEnabled()) {
            tracer.finest(getLogPrefix() + message);
        }
    }

    void traceWithCause(Object message, Throwable cause) {
        if (tracer.isFinestEnabled()) {
            tracer.finest(getLogPrefix() + message, cause);
        }
    }

    void warn(Object message) {
        // Warnings are always passed to the tracer, which applies its own level filter.
        tracer.warning(getLogPrefix() + message);
    }

    void warnWithCause(Object message, Throwable cause) {
        tracer.warning(getLogPrefix() + message, cause);
    }

    protected String getLogPrefix() {
        // The prefix uses the current state, so the transition trace in setState is logged under
        // the old state.
        return "[" + dialogKey + "] [" + state + "] ";
    }

    boolean isReplicated() {
        // Returns false here; toString adds the replicated marker only when a subclass returns
        // true.
        return false;
    }

    //
    // Object
    //

    @Override
    public String toString() {
        // Example output for a client INVITE dialog that is not secure:
        // DialogState[ah=<key>,dialogID=<id>,client,state=<state>,invite].
        StringBuffer buff = new StringBuffer();
        buff.append("DialogState[ah=").append(dialogKey);
        buff.append(",dialogID=").append(dialogId).append(',');
        buff.append(server ? "server" : "client");
        buff.append(",state=").append(state);
        if (secure) {
            buff.append(",secure");
        }
        if (invite) {
            buff.append(",invite");
        }
        if (isReplicated()) {
            buff.append(",replicated");
        }
        buff.append(']');
        return buff.toString();
    }

    /**
     * Sentinel for no value in the local and remote CSeq, RSeq, response CSeq and last-activity
     * fields; being negative, it is also caught by the current < 0 and lastActivity > 0 tests.
     */
    static final long UNSET = -1L;
    static final long NO_CSEQ = -1L;

}

package com.garsavio.ob.ocsipra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.sip.SipException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Parameters;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.Tracer;
import javax.slee.resource.ActivityHandle;

/**
 * Creates dialogs and stores them by activity handle and dialog key.
 */
public class DialogManager {

    DialogManager(DialogActivityHandler controller) {
        this.controller = controller;
        this.tracer = controller.getContext().getResourceAdaptorContext().getTracer("dialog.storage");
        this.nodeId = controller.getContext().getNodeID();
    }

    /**
     * Creates a new dialog with the same attributes as the given dialog.
     *
     * @param dialog        The dialog.
     * @param preserveCallId Whether to reuse the call-id from the dialog.
     * @return The new dialog.
     * @throws javax.sip.SipException if something goes wrong in creating the Dialog.
     */
    AbstractDialogState copyDialog(AbstractDialogState dialog, boolean preserveCallId) throws SipException {

        // The source dialog's ID is read between onDialogStart and onDialogStop, the same bracket
        // used around every dialog access in this class.
        if (preserveCallId) {
            String callId;
            dialog.onDialogStart();
            try {
                callId = dialog.getDialogId().getCallId();
            } finally {
                dialog.onDialogStop();
            }
            return copyDialogWithTags(dialog, callId, null);
        }

        return copyDialogWithTags(dialog, (String) null, (String) null);
    }

    /**
     * Creates a new dialog from an existing dialog, but with a custom Call-ID and/or local tag.
     *
     * @param dialog  The dialog.
     * @param callId   The Call-ID for the new dialog. One will be auto-generated if null.
     * @param localTag The dialog From tag. One will be auto-generated if null.
     * @return The new dialog.
     * @throws SipException if something goes wrong in creating the Dialog.
     */
    AbstractDialogState copyDialogWithTags(AbstractDialogState dialog, String callId, String localTag) throws SipException {

        if (localTag == null) {
            localTag = controller.getNewTag();
        }
        if (callId == null) {
            callId = controller.getNewCallId();
        }

        // The copy always gets a client-side half-dialog key (isServer false) built from the
        // Call-ID and local tag. It has no remote tag until confirmDialog adds one.
        DialogId newDialogId = HalfDialogKey.create(callId, localTag, false);
        DialogActivityHandle dialogHandle = newDialogHandle();

        // Both parties are cloned rather than shared with the source dialog.
        Address remoteParty = (Address) dialog.getRemoteParty().clone();
        Address localParty = (Address) dialog.getLocalParty().clone();

        // The secure flag comes from the local party's URI: it is true only for a SipURI whose
        // isSecure is true.
        URI requestUri = localParty.getURI();
        boolean secure = requestUri.isSipURI() && ((SipURI) requestUri).isSecure();

        AbstractDialogState newDialog = new DialogImpl(controller, dialogHandle, newDialogId, remoteParty, localParty, secure);

        // The order used throughout is onDialogStart then lock, and in finally unlock then
        // onDialogStop. storeHalfDialog takes the same lock again, which ReentrantLock allows.
        newDialog.onDialogStart();
        lock.lock();
        try {
            storeHalfDialog(newDialog);
        } finally {
            lock.unlock();
            newDialog.onDialogStop();
        }

        return newDialog;
    }

    /**
     * Creates a new dialog using a source transaction and the appropriate headers of the newly-created Request.
     */
    AbstractDialogState createDialogFromRequest(TransactionActivity txActivity) throws SipException {
        Request request = txActivity.getRequest();
        boolean isServer = txActivity.isServerTransaction();
        // RFC 3261 requests are recognised by the type of their transaction ID. All other requests
        // get the lenient handling below.
        boolean isRFC3261 = (((TransactionBase) txActivity.getTransaction()).getTransactionID() instanceof RFC3261TransactionId);

        // get DialogID from To, From, CallID
        FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
        String fromTag = fromHeader.getTag();
        // A missing From tag is an error for RFC 3261 requests. Other requests use an empty tag so
        // a key can still be built.
        if (fromTag == null) {
            if (isRFC3261) {
                throw new SipException("RFC3261 request MUST contain From tag");
            } else {
                fromTag = "";
            }
        }

        ContactHeader contactHeader = (ContactHeader) request.getHeader(ContactHeader.NAME);

        URI requestUri = request.getRequestURI();
        Address localContact;
        // Without a Contact header, a non-RFC 3261 request uses its Request-URI as the local
        // contact.
        if (contactHeader == null) {
            if (isRFC3261) {
                throw new SipException("RFC3261 dialog-creating request MUST contain Contact header");
            } else {
                localContact = controller.getAddressFactory().createAddress(requestUri);
            }
        } else {
            localContact = contactHeader.getAddress();
        }

        boolean isSecure = requestUri.isSipURI() && ((SipURI) requestUri).isSecure();

        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
        CSeqHeader cSeqHeader = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
        DialogActivityHandle dHandle = newDialogHandle();
        // The half-dialog key is built from the Call-ID, the From tag and the server flag.
        DialogId dialogId = HalfDialogKey.create(callId, fromTag, isServer);
        // The arguments swap with the side. A server passes To before From and puts the request
        // CSeq in the second sequence slot. A client passes From before To and puts the CSeq in
        // the first slot. The unused slot is -1.
        AbstractDialogState dialog = new DialogImpl(controller, dHandle, dialogId,
                isServer ? toHeader.getAddress() : fromHeader.getAddress(),
                isServer ? fromHeader.getAddress() : toHeader.getAddress(),
                localContact,
                isServer ? -1 : cSeqHeader.getSeqNumber(),
                isServer ? cSeqHeader.getSeqNumber() : -1,
                isSecure,
                isServer,
                Request.INVITE.equals(request.getMethod()),
                txActivity);
        // The transaction receives the dialog handle before the dialog is stored.
        txActivity.setDialogActivityHandle(dHandle);

        dialog.onDialogStart();
        lock.lock();
        try {
            // SUBSCRIBE and REFER dialogs are tracked as subscriptions within the same lock hold
            // that stores them.
            if (controller.isSubscribeOrRefer(request.getMethod())) {
                // a dialog is created by a SUBSCRIBE or REFER
                controller.trackSubscriptionRequest(dialog, request);
            }
            storeHalfDialog(dialog);
        } finally {
            lock.unlock();
            dialog.onDialogStop();
        }
        return dialog;
    }

    /**
     * Creates a new dialog using the specified addresses and optional Call-ID and From tag.
     *
     * @param localAddress  The local address (From header) of the dialog. This must be non-null.
     * @param remoteAddress The remote address (To header) of the dialog. This must be non-null.
     * @param callId        The call-id of the dialog. One is auto-generated if null.
     * @param localTag      The local tag (From tag) of the dialog. One is auto-generated if null.
     */
    AbstractDialogState createDialogFromAddresses(Address localAddress, Address remoteAddress, String callId, String localTag) throws SipException {
        if (localTag == null) {
            localTag = controller.getNewTag();
        }
        if (callId == null) {
            callId = controller.getNewCallId();
        }

        DialogId dialogId = HalfDialogKey.create(callId, localTag, false);
        DialogActivityHandle dHandle = newDialogHandle();

        URI uri = remoteAddress.getURI();
        boolean secure = uri.isSipURI() && ((SipURI) uri).isSecure();

        AbstractDialogState dialog = new DialogImpl(controller, dHandle, dialogId, (Address) localAddress.clone(), (Address) remoteAddress.clone(), secure);
        dialog.onDialogStart();
        lock.lock();
        try {
            storeHalfDialog(dialog);
        } finally {
            lock.unlock();
            dialog.onDialogStop();
        }
        return dialog;
    }

    /**
     * Uses information from the specified response to confirm an early dialog and create a full SIP dialog.
     */
    protected AbstractDialogState createDialogFromResponse(HalfDialogKey halfDialogKey, AbstractDialogState earlyDialog, ClientTransactionActivity clientTransaction, Response response) {
        AbstractDialogState confirmedDialog;
        int status = response.getStatusCode();

        earlyDialog.onDialogStart();
        try {
            // Status 101-199 gives uacEarlyState. Any other code, 100 included, gives
            // confirmedRetransmitAckState.
            confirmedDialog = new DialogImpl(controller, newDialogHandle(), halfDialogKey, earlyDialog, getRemoteTarget(response),
                    clientTransaction, ((status > 100) && (status < 200)) ? SipDialogState.uacEarlyState : SipDialogState.confirmedRetransmitAckState);
        } finally {
            earlyDialog.onDialogStop();
        }

        confirmedDialog.onDialogStart();
        try {

            // set routeSet
            setRouteSetFromResponse(confirmedDialog, response);

            // For dialogs that are not subscriptions, a response of 200 or above updates the CSeq.
            // A provisional response is processed only if it is reliable.
            String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();

            if (controller.isSubscribeOrRefer(method)) {
                // confirm a subscription since the creating request is SUBSCRIBE or REFER
                controller.confirmPendingSubscription(confirmedDialog, response);
            } else {
                // notify liveness
                confirmedDialog.onRefresh();
                // update local CSeq according to the last final response
                if (status >= 200) {
                    confirmedDialog.updateResponseCSeq(response);
                }
                else if (AbstractSipResourceAdaptor.isReliableProvisional(response)) {
                    confirmedDialog.processReliableResponse(response);
                }
            }
            // store the new dialog;
            dialogsByHandle.put(confirmedDialog.getDialogKey(), confirmedDialog);
            // The confirmed dialog never enters halfDialogs; it is found by its handle and by the
            // whole key passed in. No lock is taken here; createDialogFromHandle holds it when
            // calling.
            confirmedDialogs.put(halfDialogKey, confirmedDialog);
        } finally {
            confirmedDialog.onDialogStop();
        }
        return confirmedDialog;
    }

    /**
     * Creates a new dialog using an existing dialog handle and the appropriate headers of the response.
     * Return null if the dialog no longer exists.
     */
    AbstractDialogState createDialogFromHandle(DialogActivityHandle oldDialogHandle, ClientTransactionActivity clientTransaction, Response response, String remoteTag) {
        // Returns null when the old handle is no longer stored.
        AbstractDialogState earlyDialog = getDialogByHandle(oldDialogHandle);
        if(earlyDialog == null) {
            return null;
        }

        earlyDialog.onDialogStart();
        lock.lock();
        try {
            HalfDialogKey halfDialogKey = earlyDialog.getDialogId();
            // The early dialog must already hold a whole key. The new key keeps its Call-ID and
            // local tag but takes remoteTag, and the new dialog gets a fresh handle. The early
            // dialog's own entries are not removed here.
            assert !halfDialogKey.isHalfDialog();
            return createDialogFromResponse(new ClonedHeader(halfDialogKey.getCallId(), halfDialogKey.getLocalTag(), remoteTag),
                    earlyDialog,
                    clientTransaction,
                    response);
        } finally {
            lock.unlock();
            earlyDialog.onDialogStop();
        }
    }

    /**
     * Creates a new dialog object for this half-dialog using the specified server transaction and response.
     */
    AbstractDialogState createDialogForServerTransaction(ServerTransactionActivity serverTransaction, Response response) throws SipException {
        DialogActivityHandle halfDialogHandle = serverTransaction.getDialogActivityHandle();
        // A missing handle and a handle that no longer resolves give the same SipException.
        if (halfDialogHandle == null) {
            throw new SipException("no dialog associated with server transaction");
        }
        AbstractDialogState halfDialog = getDialogByHandle(halfDialogHandle);
        if (halfDialog == null) {
            throw new SipException("no dialog associated with server transaction");
        }
        halfDialog.onDialogStart();
        try {
            // obtain a new handle for the new dialog. Store the new dialog.
            DialogImpl dialog = new DialogImpl(controller, newDialogHandle(), halfDialog, serverTransaction, SipDialogState.uasTryingState);
            // The response's To tag is registered on the transaction against the new dialog's
            // handle.
            serverTransaction.addDialog(((ToHeader) response.getHeader(ToHeader.NAME)).getTag(), dialog.getDialogKey());
            // The new dialog is stored as a half-dialog. confirmDialog later moves it to the
            // confirmed table.
            storeHalfDialog(dialog);
            return dialog;
        } finally {
            halfDialog.onDialogStop();
        }
    }

    /**
     * Finds a client dialog by its former half-dialog ID during the 32 seconds after confirmation.
     */
    AbstractDialogState getExpiringDialog(DialogId did) {
        lock.lock();
        try {
            return expiringDialogs.get(did);
        } finally {
            lock.unlock();
        }
    }

    void onEarlyDialogCreated(AbstractDialogState dialog, Response response) {
        HalfDialogKey did = dialog.getDialogId();

        assert did.isHalfDialog() : "early dialog must always be created from a half-dialog";

        if (tracer.isFinestEnabled())
            tracer.finest("created early dialog: state=" + dialog);

        // complete half-dialog
        confirmDialog(dialog, (DialogId) did, response);
    }

    void onDialogConfirmed(AbstractDialogState dialog, Response response) {
        if (tracer.isFinestEnabled())
            tracer.finest("created confirmed dialog: state=" + dialog);

        HalfDialogKey did = dialog.getDialogId();

        // A whole-dialog ID means the dialog is already confirmed. Only the route set, and for
        // clients the remote target, are refreshed.
        if (did.isHalfDialog()) {
            // complete half-dialog
            confirmDialog(dialog, (DialogId) did, response);
        } else {
            // update dialog route set
            setRouteSetFromResponse(dialog, response);

            // Update remote target on UAC dialogs.
            if (!dialog.isServer())
                dialog.setRemoteTarget(getRemoteTarget(response));
        }
    }

    /**
     * Returns the {@linkplain DialogActivityHandle activity handle} of the dialog stored under the given
     * {@link HalfDialogKey key}.
     *
     * @param dialogKey the {@linkplain HalfDialogKey key} of the dialog
     * @return the {@linkplain DialogActivityHandle handle} of the dialog, if one was found; otherwise <code>null</code>.
     */
    public DialogActivityHandle getDialogHandle(HalfDialogKey dialogKey) {
        AbstractDialogState activity = findDialog(dialogKey);
        return activity == null ? null : activity.getDialogKey();
    }

    /**
     * Finds a dialog object using the given dialog ID. If the ID denotes a half-dialog the half-dialog table is
     * searched, otherwise the confirmed dialog table.
     *
     * @param dialogId the dialog ID.
     * @return the <code>AbstractDialogState</code> matching the given ID, or <code>null</code>.
     */
    private AbstractDialogState findDialog(HalfDialogKey dialogId) {
        lock.lock();
        try {
            // The ID's isHalfDialog flag picks the table, so a half ID is never looked up among
            // confirmed dialogs.
            return (dialogId.isHalfDialog() ? halfDialogs.get(dialogId) : confirmedDialogs.get(dialogId));
        } finally {
            lock.unlock();
        }
    }

    public AbstractDialogState getDialogByHandle(DialogActivityHandle dialogHandle) {
        lock.lock();
        try {
            return dialogsByHandle.get(dialogHandle);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts a half-dialog into the dialog tables, keyed by its activity handle and its dialog ID.
     *
     * @param halfDialog The half-dialog.
     */
    protected void storeHalfDialog(AbstractDialogState halfDialog) {
        if (tracer.isFinestEnabled())
            tracer.finest("new half-dialog: state=" + halfDialog);
        halfDialog.onDialogStart();
        lock.lock();
        try {
            // Each dialog is stored under both its handle and its ID. An entry already under
            // either key is replaced.
            dialogsByHandle.put(halfDialog.getDialogKey(), halfDialog);
            halfDialogs.put(halfDialog.getDialogId(), halfDialog);
        } finally {
            lock.unlock();
            halfDialog.onDialogStop();
        }
    }

    /**
     * Called when a half-dialog is confirmed. This updates the entry in the dialog table, the dialog route set and remote target.
     *
     * @param halfDialog The half-dialog to be confirmed.
     * @param halfDialogId The ID under which the half-dialog is stored.
     */
    protected void confirmDialog(AbstractDialogState halfDialog, final DialogId halfDialogId, Response response) {
        // confirm the dialog by adding the remote tag to the dialog key
        String remoteTag = ((ToHeader) response.getHeader(ToHeader.NAME)).getTag();
        // A To header without a tag yields an empty remote tag rather than failing.
        final ClonedHeader wholeDialogId = HalfDialogKey.withRemoteTag(halfDialogId, remoteTag == null ? "" : remoteTag);

        halfDialog.onDialogStart();
        lock.lock();
        try {
            // The dialog's own ID changes before the tables are rekeyed, while the lock is still
            // held.
            halfDialog.setDialogId(wholeDialogId);
            replaceDialogKey(halfDialogId, wholeDialogId, halfDialog);

            if (!halfDialog.isServer()) {
                // keep client dialogs findable by their half-dialog ID for 32 seconds
                expiringDialogs.put(halfDialogId, halfDialog);
                // The removal task runs on the controller's timer 32000 ms later. It removes
                // whatever is then stored under the half ID.
                controller.getActivityTestScheduler().getTimer().schedule(new TimerTask() {
                    public void run() {
                        lock.lock();
                        try {
                            expiringDialogs.remove(halfDialogId);
                        } finally {
                            lock.unlock();
                        }
                    }
                }, 32000L);
            }

            // set dialog route set as specified in the response
            setRouteSetFromResponse(halfDialog, response);

            // Set remote target for client dialogs.
            if (!halfDialog.isServer())
                halfDialog.setRemoteTarget(getRemoteTarget(response));

            String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();

            if (controller.isSubscribeOrRefer(method)) {
                // a dialog is created by a SUBSCRIBE or REFER
                controller.confirmPendingSubscription(halfDialog, response);
            } else {
                // notify liveness
                halfDialog.onRefresh();
            }
        } finally {
            lock.unlock();
            halfDialog.onDialogStop();
        }

        if (tracer.isFinestEnabled())
            tracer.finest("new whole dialog: oldID=" + halfDialogId + ", newID=" + wholeDialogId + ", state=" + halfDialog);
    }

    /**
     * Moves a dialog from the half-dialog table to the confirmed dialog table under its whole dialog ID.
     *
     * @param oldDialogId The old dialog ID under which the dialog object is mapped.
     * @param newDialogId The new dialog ID.
     * @param dialog     The dialog object.
     */
    protected void replaceDialogKey(final DialogId oldDialogId, final ClonedHeader newDialogId, AbstractDialogState dialog) {
        // The caller must hold lock. dialogsByHandle is left unchanged because the handle stays
        // the same.
        halfDialogs.remove(oldDialogId);
        confirmedDialogs.put(newDialogId, dialog);
    }

    /**
     * Removes a dialog from the dialog table.
     *
     * @return <code>true</code> if a dialog with the given activity handle was removed, otherwise <code>false</code>
     */
    boolean removeDialog(ActivityHandle dialogHandle) {
        final AbstractDialogState dialog;
        lock.lock();
        try {
            // The handle is removed under the lock first; deleteDialog then takes the lock again
            // and clears the ID tables. A second call with the same handle returns false.
            dialog = dialogsByHandle.remove(dialogHandle);
        } finally {
            lock.unlock();
        }
        if (dialog != null) {
            deleteDialog(dialog);
            return true;
        }
        return false;
    }

    void releaseDialogActivity(AbstractDialogState dialog) {
        // The dialog key doubles as its activity handle. The dialog tables are not touched here.
        controller.endActivity((ActivityHandle) dialog.getDialogKey());
    }

    /**
     * Deletes this <code>AbstractDialogState</code> object.
     */
    protected void deleteDialog(AbstractDialogState dialog) {
        dialog.onDialogStart();
        lock.lock();
        try {
            dialogsByHandle.remove(dialog.getDialogKey());
            // The ID is removed from both tables because the dialog may be half or confirmed.
            halfDialogs.remove(dialog.getDialogId());
            confirmedDialogs.remove(dialog.getDialogId());
        } finally {
            lock.unlock();
            dialog.onDialogStop();
        }
    }

    /**
     * Updates the dialog route set using the routeSet extracted from the response.
     *
     * @param dialog         The dialog to update.
     * @param response The response.
     */
    protected void setRouteSetFromResponse(AbstractDialogState dialog, Response response) {
        dialog.setRouteSet(extractRouteSet(response, dialog.isServer()));
    }

    /**
     * Converts a record route header to a route header.
     *
     * @param header The record route header.
     * @return The route header.
     */
    RouteHeader toRouteHeader(RecordRouteHeader header) {
        RouteHeader routeHeader = (RouteHeader) controller.getHeaderFactory().createRouteHeader(header.getAddress());
        copyParameters(header, routeHeader);

        return routeHeader;
    }

    /**
     * Gets the remote target from the response.
     *
     * @param response The response.
     * @return The Contact address if present, otherwise the To address.
     */
    protected Address getRemoteTarget(Response response) {
        ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
        // Contact wins when present; otherwise the To address is used.
        return contact != null ? contact.getAddress() : ((ToHeader)response.getHeader(ToHeader.NAME)).getAddress();
    }

    /**
     * copies all parameters from the source to the target.
     *
     * @param source The parameters to copy.
     * @param target The target.
     */
    private void copyParameters(Parameters source, Parameters target) {
        Iterator paramNames = source.getParameterNames();
        while (paramNames.hasNext()) {
            String key = (String) paramNames.next();
            // A parameter that cannot be set is skipped, and the remaining ones are still copied.
            try {
                target.setParameter(key, (String) source.getParameter(key));
            } catch (Exception ex) {
                // ignored
            }
        }

    }

    /**
     * Extracts the route set from the Record-Route headers of the response.
     *
     * @param reply    the response.
     * @param isServer true to keep the header order (server dialog), false to reverse it.
     */
    protected RouteHeader[] extractRouteSet(Response reply, boolean isServer) {

        ArrayList<RouteHeader> retval = new ArrayList<RouteHeader>(3);
        Iterator it = reply.getHeaders(RecordRouteHeader.NAME);

        while (it.hasNext()) {
            // client dialogs reverse the route set.
            RecordRouteHeader rrh = (RecordRouteHeader) it.next();
            // Server dialogs keep Record-Route order and client dialogs reverse it. Record-Route
            // A, B, C gives A, B, C for a server and C, B, A for a client.
            if (isServer)
                retval.add(toRouteHeader(rrh));
            else
                retval.add(0, toRouteHeader(rrh));
        }

        return retval.toArray(new RouteHeader[retval.size()]);
    }


    protected DialogActivityHandle newDialogHandle() {
        // Every handle combines the node ID, a sequence number and the low 32 bits of this
        // manager's start time. getAndIncrement wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
        return new DialogActivityHandle(nodeId, sequence.getAndIncrement(), startTimeMillis);
    }

    private final AtomicInteger sequence = new AtomicInteger(0);
    private final int startTimeMillis = (int) System.currentTimeMillis();
    /**
     * These are plain HashMaps and are not thread-safe by themselves.
     */
    private final Map<ActivityHandle, AbstractDialogState> dialogsByHandle = new HashMap<ActivityHandle, AbstractDialogState>();
    private final Map<HalfDialogKey, AbstractDialogState> halfDialogs = new HashMap<HalfDialogKey, AbstractDialogState>();
    private final Map<HalfDialogKey, AbstractDialogState> confirmedDialogs = new HashMap<HalfDialogKey, AbstractDialogState>();
    /**
     * Keyed by half-dialog ID. It is filled only for client dialogs in confirmDialog, and each
     * entry is removed by its own timer task.
     */
    private final Map<HalfDialogKey, AbstractDialogState> expiringDialogs = new HashMap<HalfDialogKey, AbstractDialogState>();
    private final DialogActivityHandler controller;

    /**
     * Guards the dialog tables. It is reentrant because storeHalfDialog locks again inside callers
     * that already hold it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    protected final Tracer tracer;
    private final int nodeId;
}

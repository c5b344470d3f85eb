/*
 * SIP dialog activity in which every read or action on dialog state goes through a StateStrategy.
 * That strategy passes the AbstractDialogState to a small function object, calling onDialogStart
 * before the function and onDialogStop after it. The local strategy holds the state object
 * directly. The replicated strategy looks the state up in the controller's dialog registry by
 * activity handle on each call, inside txUtil.execute. Message building and sending are left to
 * the DialogActivityHandler controller. promoteToFT switches the strategy at run time, and the
 * field is volatile so other threads see the new strategy.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.header.OCHeaderFactory;
import com.garsavio.javax.sip.header.RSeqHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sip.ClientTransaction;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.RouteHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.resource.ActivityHandle;

import net.java.slee.resource.sip.DialogActivity;

/**
 * Implements the SIP dialog activity.
 * <p/> The following methods throw exceptions:
 * <ul> <li><code>sendReliableProvisionalResponse(Response)
 * </code> - SipException if the response is not 1XX provisional</li> </ul>
 *
 */
class SipDialogActivity  implements DialogActivity {

    /**
     * Handles all message creation and sending, and supplies the header factory, dialog registry
     * and context used below.
     */
    private final DialogActivityHandler controller;
    /**
     * Fixed for the activity's lifetime, even after promotion, because the replicated strategy
     * uses it as the registry lookup key.
     */
    private final DialogActivityHandle handle;
    private volatile StateStrategy stateStrategy;

    /**
     * Constructs an JAIN-SIP dialog activity.
     *
     * @param state the {@link AbstractDialogState}
     */
    public SipDialogActivity(DialogActivityHandler controller, AbstractDialogState state) {
        this.controller = controller;
        this.handle = state.getDialogKey();
        // The starting strategy follows the state's replication flag. LocalStateStrategy rejects a
        // replicated state, so this choice must match it.
        this.stateStrategy = state.isReplicated() ?
            new ReplicatedStateStrategy() : new LocalStateStrategy(state);
    }

    // -- SipDialog methods ---------------------------------------

    public Address getLocalParty() {
        // Returns a clone of the state's Address, so changes a caller makes to the result do not
        // reach the dialog state.
        return stateStrategy.applyToState(new StateFunction<Address>() {
            public Address apply(AbstractDialogState state) {
                return (Address) state.getLocalParty().clone();
            }
        });
    }

    public Address getRemoteParty() {
        return stateStrategy.applyToState(new StateFunction<Address>() {
            public Address apply(AbstractDialogState state) {
                return (Address) state.getRemoteParty().clone();
            }
        });
    }

    public Address getRemoteTarget() {
        return stateStrategy.applyToState(new StateFunction<Address>() {
            public Address apply(AbstractDialogState state) {
                // The remote target may be null; null is returned as is instead of being cloned.
                Address remoteTarget = state.getRemoteTarget();
                return remoteTarget != null ? (Address) remoteTarget.clone() : null;
            }
        });
    }

    public String getDialogId() {
        return stateStrategy.applyToState(new StateFunction<String>() {
            public String apply(AbstractDialogState state) {
                return state.getDialogId().toString();
            }
        });
    }

    /**
     * Builds a fresh CallIdHeader from the dialog id's call-id on each call. Any exception from
     * the factory makes this return null.
     */
    public CallIdHeader getCallId() {
        return stateStrategy.applyToState(new StateFunction<CallIdHeader>() {
            public CallIdHeader apply(AbstractDialogState state) {
                try {
                    return controller.getHeaderFactory()
                        .createCallIdHeader(state.getDialogId().getCallId());
                } catch (Exception e) {
                    // internal error: any argument problems?
                    return null;
                }
            }
        });
    }

    /**
     * Deprecated, use {@link #getLocalSeqNumber()}
     */
    @Deprecated
    public int getLocalSequenceNumber() {
        // The cast keeps only the low 32 bits, so sequence numbers above Integer.MAX_VALUE come
        // back wrapped.
        return (int) getLocalSeqNumber();
    }

    /**
     * Deprecated, use {@link #getRemoteSeqNumber()}
     */
    @Deprecated
    public int getRemoteSequenceNumber() {
        return (int) getRemoteSeqNumber();
    }

    public long getLocalSeqNumber() {
        return stateStrategy.applyToState(new StateFunction<Long>() {
            public Long apply(AbstractDialogState state) {
                return state.getLocalSeqNumber();
            }
        }).longValue();
    }

    public long getRemoteSeqNumber() {
        return stateStrategy.applyToState(new StateFunction<Long>() {
            public Long apply(AbstractDialogState state) {
                return state.getRemoteCSeq();
            }
        }).longValue();
    }

    /**
     * A null or empty route set gives an empty iterator. Otherwise each RouteHeader is cloned into
     * an unmodifiable list, so iterator.remove throws UnsupportedOperationException.
     */
    public Iterator getRouteSet() {
        return stateStrategy.applyToState(new StateFunction<List<RouteHeader>>() {
            public List<RouteHeader> apply(AbstractDialogState state) {
                RouteHeader[] routeSet = state.getRouteSet();
                if (routeSet == null || routeSet.length == 0) {
                    return Collections.emptyList();
                }
                ArrayList<RouteHeader> result = new ArrayList<RouteHeader>(routeSet.length);
                for (RouteHeader route : routeSet) {
                    result.add((RouteHeader) route.clone());
                }
                return Collections.unmodifiableList(result);
            }
        }).iterator();
    }

    public boolean isSecure() {
        return stateStrategy.applyToState(new StateFunction<Boolean>() {
            public Boolean apply(AbstractDialogState state) {
                return state.isSecure();
            }
        }).booleanValue();
    }

    public boolean isServer() {
        return stateStrategy.applyToState(new StateFunction<Boolean>() {
            public Boolean apply(AbstractDialogState state) {
                return state.isServer();
            }
        }).booleanValue();
    }

    /**
     * The increment runs through the strategy, so it is bracketed by onDialogStart/onDialogStop
     * like every other state access.
     */
    public void incrementLocalSequenceNumber() {
        stateStrategy.applyToState(new StateFunction<Void>() {
            public Void apply(AbstractDialogState state) {
                state.advanceLocalSeq();
                return null;
            }
        });
    }

    /**
     * ACK and PRACK are refused before the state is touched, pointing callers to createAck and
     * createPrack. The method match is case-sensitive against the constant strings.
     */
    public Request createRequest(final String method) throws SipException {
        if (method == null) throw new NullPointerException("method");
        if ("ACK".equals(method)) {
            throw new SipException("must use Dialog.createAck(long) to create ACK request");
        }
        if ("PRACK".equals(method)) {
            throw new SipException("must use Dialog.createPrack(Response) to create PRACK request");
        }
        return stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<Request, SipException>() {
            public Request apply(AbstractDialogState state) throws SipException {
                return controller.createRequest(state, method);
            }
        }, SipException.class);
    }

    public Request createAck(long localSeqNo) throws SipException {
        return stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<Request, SipException>() {
            public Request apply(AbstractDialogState state) throws SipException {
                return controller.createAckRequest(state);
            }
        }, SipException.class);
    }

    /**
     * The RSeq and CSeq checks run before any state access. The RAck header is built from the RSeq
     * number plus the CSeq number and method of the reliable response. For example, RSeq 1 and
     * CSeq 314 INVITE give an RAck of 1, 314 and INVITE.
     */
    public Request createPrack(Response relResponse) throws SipException {
        if (relResponse == null) throw new NullPointerException("relResponse");
        final RSeqHeader rSeq = (RSeqHeader) relResponse.getHeader("RSeq");
        if (rSeq == null) {
            throw new SipException("no RSeq header in response, cannot create PRACK");
        }
        final CSeqHeader cSeq = (CSeqHeader) relResponse.getHeader(CSeqHeader.NAME);
        if (!"INVITE".equals(cSeq.getMethod())) {
            throw new SipException("cannot create PRACK for non-INVITE transaction");
        }
        return stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<Request, SipException>() {
            public Request apply(AbstractDialogState state) throws SipException {
                // A SipException from building the PRACK is rethrown unchanged. Any other
                // exception, including a ClassCastException if the header factory is not an
                // OCHeaderFactory, is wrapped in a SipException.
                try {
                    Request prack = controller.createRequest(state, Request.PRACK);
                    prack.setHeader(((OCHeaderFactory)controller.getHeaderFactory()).createRAckHeader(rSeq.getSeq(), cSeq.getSeqNumber(), cSeq.getMethod()));
                    return prack;
                } catch (SipException e) {
                    throw e;
                } catch (Exception e) {
                    throw new SipException("failed to create PRACK", e);
                }
            }
        }, SipException.class);
    }

    /**
     * Only 101 to 199 inclusive is accepted, so 100 Trying is rejected while 180 passes. A bad
     * code fails with InvalidArgumentException before any state access.
     */
    public Response createReliableProvisionalResponse(final int statusCode) throws InvalidArgumentException, SipException {
        if (statusCode < 101 || statusCode > 199) {
            throw new InvalidArgumentException("statusCode");
        }
        return stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<Response, SipException>() {
            public Response apply(AbstractDialogState state) throws SipException {
                return controller.createReliableResponse(state, statusCode);
            }
        }, SipException.class);
    }

    public void sendRequest(ClientTransaction ct) throws SipException {
        // The transaction must be a ClientTransactionActivity, otherwise a ClassCastException
        // results. Its dialog handle is set before the state call, so it is already in place
        // whatever the state object does.
        final ClientTransactionActivity clientTransaction = (ClientTransactionActivity) ct;
        clientTransaction.setDialogActivityHandle(handle);
        stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<Void, SipException>() {
            public Void apply(AbstractDialogState state) throws SipException {
                state.getState().sendRequest(controller, state, clientTransaction);
                return null;
            }
        }, SipException.class);
    }

    /**
     * What happens depends on the current state object returned by state.getState(), which
     * receives the controller, the dialog state and the ACK.
     */
    public void sendAck(final Request ackRequest) throws SipException {
        stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<Void, SipException>() {
            public Void apply(AbstractDialogState state) throws SipException {
                state.getState().sendAck(controller, state, ackRequest);
                return null;
            }
        }, SipException.class);
    }

    public ClientTransaction sendCancel() throws SipException {
        return stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<ClientTransaction, SipException>() {
            public ClientTransaction apply(AbstractDialogState state) throws SipException {
                return controller.sendCancel(state);
            }
        }, SipException.class);
    }

    /**
     * Checks the same 101 to 199 range as createReliableProvisionalResponse but signals failure
     * with SipException. A null response throws NullPointerException at getStatusCode.
     */
    public void sendReliableProvisionalResponse(final Response response) throws SipException {
        final int statusCode = response.getStatusCode();
        if (statusCode < 101 || statusCode > 199) {
            throw new SipException("invalid status-code for reliable provisional response");
        }
        stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<Void, SipException>() {
            public Void apply(AbstractDialogState state) throws SipException {
                controller.sendReliableResponse(state, response);
                return null;
            }
        }, SipException.class);
    }

    // -- DialogActivity methods -----------------------------------

    public DialogState getState() {
        // Maps the internal state object to the javax.sip DialogState value it reports.
        return stateStrategy.applyToState(new StateFunction<DialogState>() {
            public DialogState apply(AbstractDialogState state) {
                return state.getState().getDialogState();
            }
        });
    }

    /**
     * Goes straight to the controller by handle, without the strategy, so no
     * onDialogStart/onDialogStop bracket or txUtil call is involved.
     */
    public void delete() {
        controller.endActivity((ActivityHandle) handle);
    }

    public void setApplicationData(Object application) {
        // Per-dialog application data is not stored on the activity; setting it always throws, and
        // getApplicationData always returns null.
        throw new UnsupportedOperationException("use ACI CMP fields for per-dialog state");
    }

    public Object getApplicationData() {
        return null;
    }

    /**
     * Returns whatever state.getAppDialog() holds, as a Transaction.
     */
    public Transaction getFirstTransaction() {
        return stateStrategy.applyToState(new StateFunction<Transaction>() {
            public Transaction apply(AbstractDialogState state) {
                return state.getAppDialog();
            }
        });
    }

    public String getLocalTag() {
        return stateStrategy.applyToState(new StateFunction<String>() {
            public String apply(AbstractDialogState state) {
                return state.getLocalTag();
            }
        });
    }

    public String getRemoteTag() {
        return stateStrategy.applyToState(new StateFunction<String>() {
            public String apply(AbstractDialogState state) {
                return state.getRemoteTag();
            }
        });
    }


    public void terminateOnBye(boolean b) throws SipException {
    }

    /**
     * A null request is refused before the strategy runs; otherwise the controller starts the
     * client transaction against the current dialog state.
     */
    public ClientTransaction sendRequest(final Request request) throws SipException {
        if (request == null) {
            throw new NullPointerException("request");
        }
        return stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<ClientTransaction, SipException>() {
            public ClientTransaction apply(AbstractDialogState state) throws SipException {
                return controller.startClientTransaction(state, request);
            }
        }, SipException.class);
    }

    public Request createRequest(final Request origRequest) throws SipException {
        if (origRequest == null) {
            throw new NullPointerException("origRequest");
        }
        return stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<Request, SipException>() {
            public Request apply(AbstractDialogState state) throws SipException {
                return controller.createForwardedRequest(state, origRequest);
            }
        }, SipException.class);
    }

    /**
     * Both arguments are null-checked up front, so the controller only sees non-null values.
     */
    public Response createResponse(final ServerTransaction origServerTransaction, final Response receivedResponse) throws SipException {
        if (origServerTransaction == null) {
            throw new NullPointerException("origServerTransaction");
        }
        if (receivedResponse == null) {
            throw new NullPointerException("receivedResponse");
        }
        return stateStrategy.applyToStateOrThrow(new ThrowingStateFunction<Response, SipException>() {
            public Response apply(AbstractDialogState state) throws SipException {
                return controller.createForwardedResponse(state, origServerTransaction, receivedResponse);
            }
        }, SipException.class);
    }

    /**
     * Both methods need ClientTransactionActivity instances and throw ClassCastException for any
     * other ClientTransaction.
     */
    public void associateServerTransaction(ClientTransaction clientTransaction, ServerTransaction serverTransaction) {
        ((ClientTransactionActivity) clientTransaction).associateServerTransaction(serverTransaction);
    }

    public ServerTransaction getAssociatedServerTransaction(ClientTransaction clientTransaction) {
        return ((ClientTransactionActivity) clientTransaction).getAssociatedServerTransaction();
    }

    DialogActivityHandle getActivityHandle() {
        return handle;
    }

    /**
     * With the replicated strategy this is a registry lookup that can throw IllegalStateException.
     * It is not bracketed by onDialogStart/onDialogStop.
     */
    AbstractDialogState getDialogStateObject() {
        return stateStrategy.getDialogState();
    }

    DialogActivityHandler getController() {
        return controller;
    }

    StateStrategy stateStrategy() {
        return stateStrategy;
    }

    /**
     * Nothing shown here switches back to local. After promotion the local state object is no
     * longer referenced, and each access needs the state to be registered under the handle.
     */
    void promoteToFT() {
        this.stateStrategy = new ReplicatedStateStrategy();
    }

    /**
     * Contract for reaching the dialog state: getDialogState returns it directly, and the apply
     * methods run a function against it between onDialogStart and onDialogStop. The throwing
     * variant passes the checked exception type through.
     */
    interface StateStrategy {
        AbstractDialogState getDialogState();
        <T> T applyToState(StateFunction<T> stateFunction);
        <T, X extends Exception> T applyToStateOrThrow(ThrowingStateFunction<T, X> stateFunction, Class<X> exceptionType) throws X;
    }


    private class LocalStateStrategy implements StateStrategy {

        private final AbstractDialogState state;

        /**
         * A null or replicated state is rejected, so this strategy only ever holds a local state.
         */
        private LocalStateStrategy(AbstractDialogState state) {
            if (state == null) {
                throw new NullPointerException("state");
            }
            if (state.isReplicated()) {
                throw new IllegalArgumentException("state must not be replicated");
            }
            this.state = state;
        }

        public AbstractDialogState getDialogState() {
            return state;
        }

        /**
         * onDialogStop runs in finally, so the bracket is closed even when the function throws.
         */
        public <T> T applyToState(StateFunction<T> stateFunction) {
            state.onDialogStart();
            try {
                return stateFunction.apply(state);
            } finally {
                state.onDialogStop();
            }
        }

        public <T, X extends Exception> T applyToStateOrThrow(ThrowingStateFunction<T, X> stateFunction, Class<X> exceptionType) throws X {
            state.onDialogStart();
            try {
                return stateFunction.apply(state);
            } finally {
                state.onDialogStop();
            }
        }

    }

    /**
     * Keeps no state reference; every call fetches the state from the registry by handle.
     */
    private class ReplicatedStateStrategy implements StateStrategy {

        private final TransactionHelper txUtil;

        private ReplicatedStateStrategy() {
            // Resolved once at construction from the controller's context and reused for every
            // call.
            txUtil = controller.getContext().getTxUtil();
        }

        public AbstractDialogState getDialogState() {
            // look up the dialog state by its activity handle
            AbstractDialogState state = controller.getDialogRegistry().getDialogByHandle(handle);
            if (state == null) {
                throw new IllegalStateException("state does not exist for "+handle);
            }
            return state;
        }

        public <T> T applyToState(final StateFunction<T> stateFunction) {
            // The lookup happens inside the callable, so each access finds the state within the
            // same txUtil.execute call that applies the function.
            return txUtil.execute(new Callable<T>() {
                public T call() {
                    AbstractDialogState state = getDialogState();
                    state.onDialogStart();
                    try {
                        return stateFunction.apply(state);
                    } finally {
                        state.onDialogStop();
                    }
                }
            });
        }

        public <T, X extends Exception> T applyToStateOrThrow(final ThrowingStateFunction<T, X> stateFunction, final Class<X> exceptionType) throws X {
            // exceptionType is passed to txUtil.execute along with the callable, so the function's
            // checked exception type is known to it.
            return txUtil.execute(new Callable<T>() {
                public T call() throws X {
                    AbstractDialogState state = getDialogState();
                    state.onDialogStart();
                    try {
                        return stateFunction.apply(state);
                    } finally {
                        state.onDialogStop();
                    }
                }
            }, exceptionType);
        }

    }
    /**
     * Function applied to the dialog state when no checked exception is expected.
     */
    interface StateFunction<T> {
        T apply(AbstractDialogState dialogState);
    }

    /**
     * Like StateFunction, but may throw the checked exception type X, which applyToStateOrThrow
     * declares.
     */
    interface ThrowingStateFunction<T, X extends Exception> {
        T apply(AbstractDialogState dialogState) throws X;
    }

    /**
     * Shows only the handle, so it does not touch the dialog state or the strategy.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DialogActivity[handle=");
        sb.append(handle).append(']');
        return sb.toString();
    }

}

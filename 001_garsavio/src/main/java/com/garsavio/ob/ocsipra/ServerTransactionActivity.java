/*
 * Wraps a server transaction as a SLEE activity. It sends responses through the controller and
 * forwards the ServerTransaction methods to the wrapped transaction. For an INVITE, the request is
 * registered with the controller and removed again by the first final response or the cleanup
 * task, whichever comes first. Both paths check and set inviteRemoved under the object's monitor,
 * so removeInvite runs once. At most one final response can be outstanding, and a final response
 * that fails to send can be retried.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.ServerTransaction;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.slee.facilities.TraceLevel;
import javax.slee.facilities.Tracer;

class ServerTransactionActivity extends TransactionActivity implements ServerTransaction
{
    ServerTransactionActivity(final AbstractSipResourceAdaptor controller, SipActivityHandle handle, Transaction transaction)
    {
        super(handle, transaction, controller);
        Request request = transaction.getRequest();
        if(Request.INVITE.equals(request.getMethod()))
        {
            // The key returned by registration is kept, so the same entry can be removed later.
            inviteKey = controller.registerInvite(request, this);
            addCleanupTask(new Runnable()
            {
                @Override
                public void run()
                {
                    // This locks the same monitor as sendResponse, so the cleanup cannot race a
                    // final response into a second removeInvite.
                    synchronized(ServerTransactionActivity.this)
                    {
                        if(!inviteRemoved)
                            controller.removeInvite(inviteKey);
                        inviteRemoved = true;
                    }
                }
            });
        }
        else
        {
            // Non-INVITE transactions have no key, and sendResponse skips invite removal when the
            // key is null.
            inviteKey = null;
        }
    }

    //--------------------------------------------------------------------------
    // Event sending operations.

    @Override
    public void sendResponse(final Response response) throws SipException, InvalidArgumentException
    {
        // The send runs inside the controller's transaction helper, which is passed the two
        // checked exception types that sendResponse declares. The send is always non-blocking.
        controller.getContext().getTxUtil().execute(
        new Callable<Void>()
        {
            @Override
            public Void call() throws SipException, InvalidArgumentException
            {
                sendResponse(response, false);
                return null;
            }
        }, SipException.class, InvalidArgumentException.class);
    }

    void sendResponse(Response response, boolean blocking) throws SipException, InvalidArgumentException
    {
        int status = response.getStatusCode();
        boolean lastResponse = false;
        synchronized(this)
        {
            // Any status of 200 or more is final. A second final response is refused with
            // SipException; for example, a 486 after a 200 is refused.
            if(status >= 200)
            {
                if(sentFinalResponse)
                    throw new SipException("already sent final response on txn " + this
                            + ", cannot send " + status + " response");
                // The flag is set before the send, so a concurrent final response is refused.
                sentFinalResponse = true;
                lastResponse = true;
                // The INVITE registration is removed on the first final response, and the flag
                // stops the cleanup task from removing it again.
                if(inviteKey != null && !inviteRemoved)
                {
                    controller.removeInvite(inviteKey);
                    inviteRemoved = true;
                }
            }
            else if(sentFinalResponse)
            {
                Tracer tracer = controller.getTracer();
                if(tracer.isFinestEnabled())
                    tracer.trace(TraceLevel.FINEST, "already sent final response on txn " + this
                            + ", ignoring " + status + " response");
            }
        }
        try
        {
            // lastResponse tells the controller whether this response is the transaction's final
            // one.
            controller.sendServerResponse(this, response, lastResponse, blocking);
        }
        catch(SipException e)
        {
            // A final response refused before it was sent (a 2xx the dialog holds until an SDP
            // 1xx is PRACKed) may be sent again.
            synchronized(this) { if(lastResponse) sentFinalResponse = false; }
            throw e;
        }
    }

    @Override
    public Dialog getDialog()
    {
        // Without a dialog handle, the method returns null without entering the transaction
        // helper.
        final DialogActivityHandle handle = getDialogActivityHandle();
        if(handle == null)
            return null;

        // The dialog object is resolved from its activity handle inside the transaction helper.
        return controller.getContext().getTxUtil().execute(
        new Callable<Dialog>()
        {
            @Override
            public Dialog call() throws Exception
            {
                return (Dialog)controller.resolveActivityObject(handle);
            }
        });
    }

    @Override
    public boolean isServerTransaction()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "ServerTransactionActivity[" + wrapped + "]";
    }

    //--------------------------------------------------------------------------
    // ServerTransaction delegator methods:

    @Override
    public void setRetransmissionFilter(boolean use)
    {
        ((ServerTransaction)wrapped).setRetransmissionFilter(use);
    }

    @Override
    public boolean isRetransmissionFilterEnabled()
    {
        return ((ServerTransaction)wrapped).isRetransmissionFilterEnabled();
    }

    @Override
    public void setStateful(boolean stateful)
    {
        ((ServerTransaction)wrapped).setStateful(stateful);
    }

    @Override
    public boolean isStateful()
    {
        return ((ServerTransaction)wrapped).isStateful();
    }

    @Override
    public Endpoint getLocalEndpoint()
    {
        return ((ServerTransaction)wrapped).getLocalEndpoint();
    }

    @Override
    public Certificate[] getPeerCertificates() throws IOException, SSLPeerUnverifiedException, UnsupportedOperationException
    {
        return ((ServerTransaction)wrapped).getPeerCertificates();
    }

    public void enableRetransmissionAlerts() throws SipException
    {
        throw new UnsupportedOperationException();
    }

    //--------------------------------------------------------------------------
    // Friend operations.

    ServerTransaction getServerTransaction()
    {
        // This gives the wrapped transaction itself, cast as the delegator methods above cast it.
        return (ServerTransaction)wrapped;
    }

    InviteKey getInviteKey()
    {
        return inviteKey;
    }

    //--------------------------------------------------------------------------
    // Private state.

    private final InviteKey inviteKey;
    /**
     * Guarded by this object's monitor. It is set when a final response is sent and cleared if
     * that send throws SipException.
     */
    private boolean sentFinalResponse = false;
    /**
     * Records whether removeInvite has run, either from sendResponse or from the cleanup task, so
     * it runs at most once.
     */
    private boolean inviteRemoved = false;
}

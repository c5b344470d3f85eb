/*
 * Base for client transactions: it holds the request, sends it once through the transport,
 * retransmits it, records the final response with completion stats, and maps remote tags to
 * dialogs when responses fork. Subclasses supply sendRequest and the three timer starters, and
 * call the protected helpers while holding the transaction's monitor, as their asserts require.
 * The termination upcall can be deferred: when delayTerminationUpcall is set, terminated() stores
 * it as a task, and postResponseUpcallTasks later runs it outside the lock. createCancel builds a
 * CANCEL from the stored request's headers.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.ClientTransaction;
import com.garsavio.javax.sip.Endpoint;
import com.garsavio.javax.sip.PersistentOutboundConnection;
import com.garsavio.slee.resources.sip.stats.TransactionStats;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.slee.facilities.Tracer;

public abstract class AbstractClientTransaction extends TransactionBase implements ClientTransaction
{
    /**
     * The base constructor runs first, then the request is stored with setRequest, so getRequest
     * is usable once construction ends.
     */
    AbstractClientTransaction(Tracer tracer, TransactionId tid, SipProviderImpl provider, TransactionManager transactionMgr,
                              SipRequest request, SipTransport listener, Endpoint peer)
    {
        super(tracer, tid, provider, transactionMgr, listener, peer);
        setRequest(request);
    }

    @Override
    public abstract void sendRequest() throws SipException;

    /**
     * Requests are matched to server transactions only, so reaching this method always throws.
     */
    @Override
    public boolean incomingSipRequest(SipRequest ignoreRequest, SipTransport listener, Endpoint receivedFrom, Connection connection)
    {
        // should not get here
        throw new IllegalStateException("BUG: request received on client transaction!");
    }

    @Override
    public Request createCancel() throws SipException
    {
        try
        {
            SipRequest cancel;
            SipRequest request = (SipRequest) getRequest();

            // The CANCEL gets clones of the Request-URI, top Via, From, To and Call-ID, plus
            // Max-Forwards if present and every Route header in order.
            cancel = new SipRequest("CANCEL", (URI) request.getRequestURI().clone());
            cancel.setHeader((ViaHeader) request.getVia().clone());
            cancel.setHeader((FromHeader) request.getFrom().clone());
            cancel.setHeader((ToHeader) request.getTo().clone());
            cancel.setHeader((CallIdHeader) request.getCallId().clone());
            // The sequence number is kept and only the method changes, so "5 INVITE" becomes "5
            // CANCEL".
            CSeqHeader originalCSeq = (CSeqHeader) request.getCSeq().clone();
            originalCSeq.setMethod("CANCEL");
            cancel.setHeader(originalCSeq);
            MaxForwardsHeader mfh = request.getMaxForwards();
            if (mfh != null)
                cancel.setHeader((MaxForwardsHeader) mfh.clone());
            Iterator i = request.getHeaders("Route");
            while (i.hasNext())
            {
                cancel.addHeader((RouteHeader) ((RouteHeader) i.next()).clone());
            }
            return cancel;
        }
        catch (Exception e)
        {
            throw new SipException("unable to create CANCEL request", e);
        }
    }

    /**
     * Non-INVITE transactions never create ACKs; an INVITE subclass has to override this.
     */
    @Override
    public Request createAck() throws SipException
    {
        // only invite transactions may use this method
        throw new UnsupportedOperationException("Only INVITE client transactions may create ACKs");
    }

    /**
     * This method returns the array of client certificates used to verify the
     * client identity for secure SIP messages. It is the applications
     * responsibility to ensure that the Peer is authorized to send the contents
     * of the message.
     * <p/>
     * In TLS, this method returns the certificate used for a client to verify
     * its identity.
     * <p/>
     * UDP and TCP connections cannot be authenticated. The interface will throw
     * an UnsupportedOperationException when using UDP or TCP connections.
     *
     * @return the array of client side X.509 certificates
     * @throws java.lang.UnsupportedOperationException
     *          If an attempt is made to authenticate the Peer from a UDP or
     *          TCP operation.
     * @throws javax.net.ssl.SSLPeerUnverifiedException
     *          if the peer did not require authentication.
     * @throws java.io.IOException
     *          Implementation error in the TLS subsystem.
     */
    @Override
    public Certificate[] getPeerCertificates() throws UnsupportedOperationException, SSLPeerUnverifiedException, IOException
    {
        // Only an SslConnection transport can give peer certificates; every other transport
        // throws.
        if (getTransport() instanceof SslConnection)
        {
            return ((SslConnection) getTransport()).getPeerCertificates();
        }
        else
        {
            throw new UnsupportedOperationException("This is not a valid operation on UDP or TCP connections.");
        }
    }

    protected void retransmitRequest()
    {
        assert Thread.holdsLock(this);
        // The retransmit is counted before sending, so attempts that fail are counted as well.
        getTransactionManager().getStats().incrementClientTransactionsRetransmits(1);
        try
        {
            getTransport().sendRequest((SipRequest) getRequest(), getPeer());
        }
        catch (IOException e)
        {
            // don't throw up the retransmission timer fiber
            getTransactionManager().getStats().incrementClientTransactionsFailed(1);
            tracer.finest("unable to retransmit request (stack shutdown?), ending client transaction", e);
            // terminated state
            setCurrentState(5);
        }
    }

    /**
     * Sends the request once, from the initial state only, moving to the state the subclass passes
     * in before the transport is called.
     */
    protected void sendRequest(int expectedState) throws SipException
    {
        assert Thread.holdsLock(this);
        // initial state
        if (getCurrentState() != -1)
        {
            throw new IllegalStateException("bug: should not get here! invalid initial state");
        }
        else if (requestSent)
        {
            throw new IllegalStateException("request already sent on this transaction");
        }
        // The flag and the new state are set before sending, so after a failed send a second call
        // fails the state check instead of sending again.
        requestSent = true;
        setCurrentState(expectedState);
        try
        {
            getTransport().sendRequest((SipRequest) getRequest(), getPeer());
        }
        catch (Exception e)
        {
            getTransactionManager().getStats().incrementClientTransactionsFailed(1);
            // terminated state
            setCurrentState(5);
            throw new SipException("unable to send request", e);
        }
    }

    protected void setFinalResponse(SipResponse response, Connection connection)
    {
        assert Thread.holdsLock(this);
        finalResponse = response;
        // The connection is only kept when it is a RegistrationConnection; otherwise getConnection
        // keeps its earlier value, null by default.
        if (connection instanceof RegistrationConnection)
        {
            outboundConnection = connection;
        }

        // sort out completed statistics
        TransactionStats stats = getTransactionManager().getStats();
        int statusCode = response.getStatusCode();
        // Status codes are counted in three groups: 486 as an error, 302 as 3xx, and any code
        // below 300, such as 200, as 2xx.
        if (statusCode >= 400)
        {
            stats.incrementClientTransactionsCompletedError(1);
        }
        else if (statusCode >= 300)
        {
            stats.incrementClientTransactionsCompleted3xx(1);
        }
        else
        {
            stats.incrementClientTransactionsCompleted2xx(1);
        }
    }

    protected SipResponse getFinalResponse()
    {
        assert Thread.holdsLock(this);
        return finalResponse;
    }

    @Override
    protected void transactionTimedOut()
    {
        // The timeout is counted first; the dialog layer is then asked, and the base timeout
        // handling runs only if it returns false.
        getTransactionManager().getStats().incrementClientTransactionsFailedTimeout(1);
        /*
         * If we are part of a dialog then assume that the application will
         * terminate it.
         */
        if (!getDialogLayer().transactionTimedOut((javax.sip.ClientTransaction) this))
        {
            super.transactionTimedOut();
        }
    }

    protected abstract void startRequestRetransmitTimer();

    protected abstract void startTransactionTimeoutTimer();

    protected abstract void startCompletedTimer();

    void postResponseUpcallTasks()
    {
        Runnable task;
        synchronized (this)
        {
            // The task is taken and cleared under the lock so it runs at most once, and it runs
            // after the lock is released.
            task = terminationUpcallTask;
            terminationUpcallTask = null;
        }
        try
        {
            if (task != null)
            {
                task.run();
            }
        }
        catch (Exception e)
        {
            // Should not happen...
            tracer.warning("unexpected exception in transaction upcall task", e);
        }
    }

    /**
     * With delayTerminationUpcall set, the base termination is stored as a task for
     * postResponseUpcallTasks instead of running now.
     */
    @Override
    void terminated()
    {
        boolean doCall = false;
        synchronized (this)
        {
            if (delayTerminationUpcall)
            {
                terminationUpcallTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The qualified super call reaches TransactionBase.terminated directly, so
                        // running the stored task does not defer it again.
                        AbstractClientTransaction.super.terminated();
                    }
                };
            }
            else
            {
                doCall = true;
            }
        }
        if (doCall)
        {
            super.terminated();
        }
    }

    public PersistentOutboundConnection getPersistentOutboundConnection()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the connection recorded by setFinalResponse, or null if none was recorded.
     */
    public Connection getConnection()
    {
        return outboundConnection;
    }

    public synchronized void associateServerTransaction(ServerTransaction serverTransaction)
    {
        this.associatedServerTransaction = serverTransaction;
    }

    public synchronized ServerTransaction getAssociatedServerTransaction()
    {
        return associatedServerTransaction;
    }

    /**
     * Maps a response's remote tag to a dialog: a null tag gives the transaction's dialog, the
     * first tag is bound to that same dialog and remembered as the initial tag, and later tags are
     * looked up, giving null if unknown.
     */
    public synchronized Dialog getDialogForTag(String tag)
    {
        assert isDialogInitiating();

        // un-dialog aware response
        if (tag == null)
        {
            return getDialog();
        }

        // first dialog-aware response
        else if (dialogs == null)
        {
            Dialog dialog = getDialog();
            addDialog(tag, dialog);
            initialTag = tag;
            return dialog;
        }

        // subsequent response
        else
        {
            return getDialogByTag(tag);
        }
    }

    public synchronized String getInitialTag()
    {
        return initialTag;
    }

    /**
     * The map is made on first use; adding a tag that is already present replaces its dialog.
     */
    public synchronized void addDialog(String tag, Dialog dialog)
    {
        if (dialogs == null)
        {
            dialogs = new HashMap<String, Dialog>();
        }
        dialogs.put(tag, dialog);
    }

    private Dialog getDialogByTag(String tag)
    {
        return (dialogs == null) ? null : dialogs.get(tag);
    }

    public synchronized boolean hasForkedDialogs()
    {
        // More than one entry means responses with different tags created separate dialogs.
        return (dialogs != null) && (dialogs.size() > 1);
    }

    /**
     * Deletes every recorded dialog except the given one, compared by identity, then makes it the
     * transaction's dialog; the map has to exist already, so a tag must have been added first.
     */
    public synchronized void terminateEarlyDialogs(Dialog dialog)
    {
        for (Dialog d : dialogs.values())
        {
            if (d == dialog)
            {
                continue;
            }

            d.delete();
        }
        setDialog(dialog);
    }

    private boolean requestSent = false;
    private SipResponse finalResponse = null;
    private Connection outboundConnection = null;
    private Map<String, Dialog> dialogs = null;
    private String initialTag = null;
    private ServerTransaction associatedServerTransaction = null;
    /**
     * Set by subclasses to make terminated() store the upcall for postResponseUpcallTasks.
     */
    protected boolean delayTerminationUpcall;
    private Runnable terminationUpcallTask;
}

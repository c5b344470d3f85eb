/*
 * Provides a DialogSupport that does no dialog work at all: every query answers false or null,
 * every notification and setter is ignored, and createDialog fails with a SipException.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.DialogListener;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A dummy DialogSupport implementation used by the SipProviderImpl when the
 * NO_DIALOG_SUPPORT property is evaluated to true.
 *
 */
final class NoDialogSupport implements DialogSupport
{
    public void start()
    {
    }

    public void setDialogListener(Dialog dialog, DialogListener dialogListener)
    {
    }

    public boolean isAutomaticDialogSupport()
    {
        // Because this is false, SipProviderImpl.getNewDialog does not reject the call and passes
        // it to createDialog, which then throws.
        return false;
    }

    /**
     * The flag is discarded, so isAutomaticDialogSupport still reports false after a call with
     * true.
     */
    public void setAutomaticDialogSupport(boolean flag)
    {
    }

    public boolean isDialogCreatingMethod(String method)
    {
        return false;
    }

    public Dialog findDialog(Message message, boolean b)
    {
        // No dialog is ever tracked, so every lookup returns null whatever the message or flag.
        return null;
    }

    public void processNewTransaction(Transaction tx)
    {
    }

    public void transactionTerminated(javax.sip.Transaction tx)
    {
    }

    public boolean processServerRequest(ServerTransaction stx, Request request)
    {
        return false;
    }

    public boolean processClientResponse(ClientTransaction clientTxn, Response response)
    {
        return false;
    }

    public void forwardServerResponse(ServerTransaction stx, Response response)
        throws SipException
    {
    }

    public boolean transactionTimedOut(ClientTransaction ctx)
    {
        return false;
    }

    public Dialog createDialog(Transaction tx) throws SipException
    {
        throw new SipException("dialogs not supported");
    }
}

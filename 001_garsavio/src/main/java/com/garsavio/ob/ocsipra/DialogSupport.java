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
 * The dialog layer of a provider, as the transaction layer and the provider call it: it hears of
 * each transaction's start and end, sees requests and responses before the TU, and may consume
 * them. AbstractDialogSupport keeps dialogs; NoDialogSupport keeps none.
 */
interface DialogSupport {

    void start();

    boolean isDialogCreatingMethod(String method);

    Dialog createDialog(Transaction transaction) throws SipException;

    void setDialogListener(Dialog dialog, DialogListener dialogListener);

    /**
     * @param local true when the message was received by this side (its To tag is the local tag)
     */
    Dialog findDialog(Message message, boolean local);

    /**
     * Called when a transaction gets its request, before it is sent or passed up.
     */
    void processNewTransaction(Transaction transaction);

    void transactionTerminated(Transaction transaction);

    /**
     * @return true if the dialog layer consumed the request
     */
    boolean processServerRequest(ServerTransaction transaction, Request request);

    /**
     * @param transaction null for a response that matched no client transaction
     * @return true if the dialog layer consumed or delivered the response
     */
    boolean processClientResponse(ClientTransaction transaction, Response response);

    /**
     * Called before a server transaction sends a response.
     */
    void forwardServerResponse(ServerTransaction transaction, Response response) throws SipException;

    /**
     * @return true if the dialog layer handled the timeout itself
     */
    boolean transactionTimedOut(ClientTransaction transaction);

    boolean isAutomaticDialogSupport();

    void setAutomaticDialogSupport(boolean automatic);
}

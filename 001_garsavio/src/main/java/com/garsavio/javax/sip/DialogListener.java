package com.garsavio.javax.sip;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Receives the events of one dialog in place of the provider's SipListener. Set with
 * SipProvider.setDialogListener; the dialog calls it from the thread that processed the message.
 */
public interface DialogListener {

    /** An in-dialog request that does not end the dialog. */
    void processRequest(Dialog dialog, ServerTransaction transaction, Request request);

    /** A response to an in-dialog request, or a response that does not change the dialog setup. */
    void processResponse(Dialog dialog, ClientTransaction transaction, Response response);

    /** An in-dialog client transaction timed out. */
    void processTimeout(Dialog dialog, ClientTransaction transaction);

    /** A provisional response with a To tag created the (early) dialog. */
    void dialogSetupEarly(Dialog dialog, ClientTransaction transaction, Response response);

    /** A 2xx response to the dialog-creating request confirmed the dialog. */
    void dialogSetupConfirmed(Dialog dialog, ClientTransaction transaction, Response response);

    /** A 3xx-6xx response to the dialog-creating request; the dialog is terminated. */
    void dialogSetupFailed(Dialog dialog, ClientTransaction transaction, Response response);

    /** The dialog-creating request timed out; the dialog is terminated. */
    void dialogSetupTimedOut(Dialog dialog, ClientTransaction transaction);

    /** A request (BYE, or a NOTIFY ending the last subscription) terminated the dialog. */
    void dialogTerminated(Dialog dialog, ServerTransaction transaction, Request request);
}

/*
 * A CANCEL request event that keeps the dialog handler and activity handle instead of a dialog.
 * Null goes to the superclass as the dialog. getDialog resolves the dialog from the handle through
 * the context's transaction utility each time it is called.
 */
package com.garsavio.ob.ocsipra;

import java.util.concurrent.Callable;

import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;

import net.java.slee.resource.sip.CancelRequestEvent;

class SipCancelEvent extends CancelRequestEvent {
    private final DialogActivityHandler controller;
    private final DialogActivityHandle handle;

    SipCancelEvent(DialogActivityHandler controller, ServerTransaction serverTransaction, ServerTransaction parentTransaction, DialogActivityHandle handle, Request request)
    {
        // The provider comes from the controller's context, and the dialog argument is null
        // because getDialog supplies it.
        super(controller.getContext().getSipProvider(), serverTransaction, parentTransaction, null, request);

        this.controller = controller;
        this.handle = handle;
    }

    public Dialog getDialog() {
        // The dialog is looked up anew on each call, inside execute.
        return controller.getContext().getTxUtil().execute(new Callable<Dialog>()
        {
            @Override
            public Dialog call() {
                return (Dialog) controller.resolveActivityObject(handle);
            }
        });
    }
}

package com.garsavio.ob.ocsipra;

import java.util.concurrent.Callable;

import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.message.Request;

/**
 * {@link RequestEvent} for a request received within a dialog; its dialog activity is looked up
 * from the handle when asked for.
 */
class InDialogRequestEvent extends RequestEvent {

    private final DialogActivityHandler controller;
    private final DialogActivityHandle handle;

    InDialogRequestEvent(final DialogActivityHandler controller, final ServerTransactionActivity serverTransaction, final DialogActivityHandle handle, final Request request) {
        super(controller.getContext().getSipProvider(), serverTransaction, null, request);
        this.controller = controller;
        this.handle = handle;
    }

    /**
     * Looks the dialog activity up on each call, inside a transaction, as DialogResponseEvent does.
     */
    @Override
    public Dialog getDialog() {
        return controller.getContext().getTxUtil().execute(new Callable<Dialog>() {
            public Dialog call() {
                return (Dialog) controller.resolveActivityObject(handle);
            }
        });
    }
}

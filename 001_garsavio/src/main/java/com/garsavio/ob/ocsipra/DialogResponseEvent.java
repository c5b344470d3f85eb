package com.garsavio.ob.ocsipra;

import java.util.concurrent.Callable;

import javax.sip.Dialog;
import javax.sip.ResponseEvent;
import javax.sip.message.Response;

/**
 * {@link ResponseEvent} encapsulating a {@link Dialog} object.
 */
class DialogResponseEvent extends ResponseEvent {

    private final DialogActivityHandler controller;
    private final DialogActivityHandle handle;

    DialogResponseEvent(final DialogActivityHandler controller, final ClientTransactionActivity clientTransaction, final DialogActivityHandle handle, final Response response) {
        // the dialog is looked up from the handle in getDialog()
        super(controller.getContext().getSipProvider(), clientTransaction, null, response);
        this.controller = controller;
        this.handle = handle;
    }

    /**
     * Gets the {@link Dialog} object which corresponds to this response event.
     *
     * @return the dialog.
     */
    @Override
    public Dialog getDialog() {
        // The dialog is looked up on every call, inside a transaction from the resource adaptor's
        // TxUtil, instead of being held by the event. The cast requires the activity found to be a
        // Dialog.
        return controller.getContext().getTxUtil().execute(new Callable<Dialog>() {
            public Dialog call() {
                return (Dialog) controller.resolveActivityObject(handle);
            }
        });
    }
}

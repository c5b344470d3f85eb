package com.garsavio.ob.ocsipra;

import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Dialog manager that, when automatic dialog support is enabled, associates
 * new transactions with existing dialogs, creates half-dialogs for
 * dialog-creating requests and passes in-dialog requests to their dialog.
 */
public class AutomaticDialogTransaction extends DialogManager2
{
   public AutomaticDialogTransaction(SipStack2 sipStack, SipProviderImpl sipProvider, String[] allowedMethods)
   {
      super(sipStack, sipProvider, allowedMethods);

      // The property defaults to true when the stack does not set it. The field is volatile, so a
      // later setAutomaticDialogSupport call is seen by transactions processed on other threads.
      automaticDialogSupport =
            sipStack.getBooleanProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", true);
   }
   
   @Override
   public boolean getAutomaticDialogSupport()
   {
      return this.automaticDialogSupport;
   }
   
   @Override
   public void setAutomaticDialogSupport(boolean flag)
   {
      automaticDialogSupport = flag;
   }
   
   @Override
   public void processNewTransaction(Transaction txn)
   {
      // With automatic support, an unmatched transaction whose method is dialog-creating gets a
      // half-dialog. Without it, only an existing dialog is ever associated.
      if (automaticDialogSupport)
      {
         // The second argument is true only for server transactions, so the lookup knows which
         // side of the dialog the request came from.
         Dialog dialog = findDialog(txn.getRequest(),
                                    (txn instanceof ServerTransaction));
         if (dialog != null)
         {
            if (logger.isFinestEnabled())
            {
               logger.finest("new txn " + txn +
                          " part of existing dialog: " + dialog);
            }
            associateDialog(txn, dialog);
         }
         else
         {
            String method = txn.getRequest().getMethod();
            if (isDialogCreatingMethod(method))
            {
               if (logger.isFinestEnabled())
               {
                  logger.finest("new txn " + txn +
                             " is potentially dialog-creating, creating half-dialog");
               }
               try
               {
                  //  Create the (half-)dialog
                  createHalfDialog(txn);
               }
               catch (SipException ex)
               {
                  // The failure is logged and not rethrown, so the transaction continues without a
                  // dialog.
                  logger.warning("dialog creation failed, cannot set dialog for " +
                              "txn: " + txn, ex);
               }
            }
            else
            {
               if (logger.isFinestEnabled())
               {
                  logger.finest("new txn " + txn + " not part of existing dialog");
               }
            }
         }
      }
      else
      {
         Dialog dialog = findDialog(txn.getRequest(),
                                    (txn instanceof ServerTransaction));
         if (dialog != null)
         {
            if (logger.isFinestEnabled())
            {
               logger.finest("new txn " + txn +
                          " part of existing dialog: " + dialog);
            }
            
            associateDialog(txn, dialog);
         }
         else
         {
            if (logger.isFinestEnabled())
            {
               logger.finest("new txn " + txn + " not part of existing dialog");
            }
         }
      }
   }
   
   @Override
   public boolean processRequestInDialog(ServerTransaction txn, Request req)
   {
      // Returns true when the request was consumed here. Returns false when the caller should go
      // on processing it.
      if (automaticDialogSupport)
      {
         //  Dialog should be located in new txn
         ServerDialog dialog =
            (ServerDialog)txn.getDialog();

         //  if dialog exists, tell it to process the new request
         if (dialog != null)
         {
            // ACK is routed to filterAck rather than processRequest.
            if(req.getMethod().equals(Request.ACK))
               return dialog.filterAck((RegisterRequest)req, (ServerTransaction2)txn);
            else
               return dialog.processRequest((RegisterRequest)req, (ServerTransaction2) txn);
         }
         else if (isMidDialogRequest(req))
         {
            // A mid-dialog request with no matching dialog is answered with 481 and counts as
            // handled.
            sendErrorResponse(txn,
                              (RegisterRequest)req,
                              Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         // With automatic support off, the superclass decides how in-dialog requests are handled.
         return super.processRequestInDialog(txn, req);
      }
   }
   
   private volatile boolean automaticDialogSupport;
}

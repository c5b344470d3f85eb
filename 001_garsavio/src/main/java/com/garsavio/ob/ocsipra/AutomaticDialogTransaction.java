/*
 * Attaches SIP transactions to dialogs for one stack and provider. processNewTransaction looks up
 * an existing dialog for each new transaction's request and attaches it; when automatic support is
 * on and nothing matches, a dialog-creating method gets a half-dialog instead.
 * processServerRequest then passes server requests to the dialog already set on their transaction.
 * transactionTerminated removes a half-dialog when the transaction that created it ends. The
 * automatic flag starts from a stack property and can be switched at runtime, and it decides which
 * branch the first two methods take.
 */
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
public class AutomaticDialogTransaction extends AbstractDialogSupport
{
   public AutomaticDialogTransaction(SipStackImpl sipStack, SipProviderImpl sipProvider, String[] allowedMethods)
   {
      super(sipStack, sipProvider, allowedMethods);

      // An unset property counts as true, so automatic dialog handling is on unless the stack
      // turns it off.
      automaticDialogSupport =
            sipStack.getBooleanProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", true);
   }
   
   @Override
   public boolean isAutomaticDialogSupport()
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
      if (automaticDialogSupport)
      {
         // The second argument tells findDialog whether the transaction is a server transaction.
         Dialog dialog = findDialog(txn.getRequest(),
                                    (txn instanceof ServerTransaction));
         if (dialog != null)
         {
            if (layerTracer.isFinestEnabled())
            {
               layerTracer.finest("new txn " + txn +
                          " part of existing dialog: " + dialog);
            }
            setTransactionDialog(txn, dialog);
         }
         else
         {
            String method = txn.getRequest().getMethod();
            // Only dialog-creating methods get a half-dialog; other requests with no matching
            // dialog stay without one.
            if (isDialogCreatingMethod(method))
            {
               if (layerTracer.isFinestEnabled())
               {
                  layerTracer.finest("new txn " + txn +
                             " is potentially dialog-creating, creating half-dialog");
               }
               try
               {
                  //  Create the (half-)dialog
                  createDialog(txn);
               }
               catch (SipException ex)
               {
                  // The failure is logged, not rethrown, so the transaction goes on without a
                  // dialog.
                  layerTracer.warning("dialog creation failed, cannot set dialog for " +
                              "txn: " + txn, ex);
               }
            }
            else
            {
               if (layerTracer.isFinestEnabled())
               {
                  layerTracer.finest("new txn " + txn + " not part of existing dialog");
               }
            }
         }
      }
      else
      {
         // With automatic support off, a transaction is still joined to a dialog that already
         // exists, but no new dialog is ever created here.
         Dialog dialog = findDialog(txn.getRequest(),
                                    (txn instanceof ServerTransaction));
         if (dialog != null)
         {
            if (layerTracer.isFinestEnabled())
            {
               layerTracer.finest("new txn " + txn +
                          " part of existing dialog: " + dialog);
            }
            
            setTransactionDialog(txn, dialog);
         }
         else
         {
            if (layerTracer.isFinestEnabled())
            {
               layerTracer.finest("new txn " + txn + " not part of existing dialog");
            }
         }
      }
   }
   
   @Override
   public boolean processServerRequest(ServerTransaction txn, Request req)
   {
      if (automaticDialogSupport)
      {
         //  Dialog should be located in new txn
         DialogBase dialog =
            (DialogBase)txn.getDialog();

         //  if dialog exists, tell it to process the new request
         if (dialog != null)
         {
            // ACK goes through filterAck rather than processRequest; either way the dialog's
            // boolean is returned.
            if(req.getMethod().equals(Request.ACK))
               return dialog.filterAck((SipRequest)req, (AbstractServerTransaction)txn);
            else
               return dialog.processRequest((SipRequest)req, (AbstractServerTransaction) txn);
         }
         else if (isDialogRequest(req))
         {
            // An in-dialog request whose dialog is unknown is answered with 481, and returning
            // true reports it as handled here.
            sendStatusResponse(txn,
                              (SipRequest)req,
                              Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
            return true;
         }
         else
         {
            // False leaves a request with no dialog, which is not an in-dialog request, for the
            // caller to handle.
            return false;
         }
      }
      else
      {
         return super.processServerRequest(txn, req);
      }
   }
   
   /**
    * A transaction that ends while its dialog is still a half dialog, and that created the dialog,
    * takes the dialog with it: no response gave the dialog its other tag.
    */
   @Override
   public void transactionTerminated(Transaction txn)
   {
      Dialog dialog = txn.getDialog();
      if (dialog != null && dialog.getState() == null && dialog.getFirstTransaction() == txn)
      {
         if (layerTracer.isFinestEnabled())
         {
            layerTracer.finest("txn " + txn + " terminated, deleting half-dialog: " + dialog);
         }
         dialog.delete();
      }
   }

   /**
    * volatile makes a change from setAutomaticDialogSupport visible to threads processing
    * transactions without any locking.
    */
   private volatile boolean automaticDialogSupport;
}

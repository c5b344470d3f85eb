package com.garsavio.ob.ocsipra;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sip.ServerTransaction;
import javax.sip.Transaction;

/**
 * A registry of transaction activities, keyed by their activity handle.
 */
class TransactionRegistry
{
   /**
    * A server transaction gets a ServerTransactionActivity, any other a ClientTransactionActivity.
    */
   public TransactionActivity createActivity(AbstractSipResourceAdaptor ra, SipActivityHandle handle, Transaction transaction)
   {
      TransactionActivity activity = (transaction instanceof ServerTransaction)
         ? new ServerTransactionActivity(ra, handle, transaction)
         : new ClientTransactionActivity(ra, handle, transaction);
      // putIfAbsent makes the check and the insert atomic, as in ConnectionActivityRegistry.
      if (activities.putIfAbsent(handle, activity) != null) {
         throw new IllegalStateException("Transaction activity for " + handle + " already assigned");
      }
      return activity;
   }

   public TransactionActivity getActivity(SipActivityHandle handle)
   {
      return activities.get(handle);
   }

   public TransactionActivity removeActivity(SipActivityHandle handle)
   {
      return activities.remove(handle);
   }

   // Private

   private final ConcurrentMap<SipActivityHandle, TransactionActivity> activities = new ConcurrentHashMap<SipActivityHandle, TransactionActivity>();
}

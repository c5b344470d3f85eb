/*
 * Represents an activity that has no transaction behind it and acts as its own SLEE activity
 * handle. Its transaction, dialog, state, timer, branch and request accessors throw
 * UnsupportedOperationException, isServerTransaction returns false, and terminate does nothing.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.Dialog;
import javax.sip.ObjectInUseException;
import javax.sip.Transaction;
import javax.sip.TransactionState;
import javax.sip.message.Request;
import javax.slee.resource.ActivityHandle;

/**
 * An activity that is its own activity handle and has no underlying
 * transaction. Calls to most transaction methods will throw
 * {@link java.lang.UnsupportedOperationException}.
 */
class StrayResponseActivity
      extends TransactionActivity
      implements ActivityHandle
{

   @Override
   public Transaction getTransaction()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Because the activity is its own handle, handle equality follows the equals and hashCode
    * below.
    */
   @Override
   ActivityHandle getActivityHandle()
   {
      return this;
   }

   /**
    * Always {@code false}.
    */
   @Override
   public boolean isServerTransaction()
   {
      return false;
   }

   /**
    * Equality is by identity, so each instance is a distinct handle even when two describe the
    * same response.
    */
   @Override
   public boolean equals(Object other)
   {
      return this == other;
   }

   @Override
   public int hashCode()
   {
      return System.identityHashCode(this);
   }

   @Override
   public Dialog getDialog()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public TransactionState getState()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public int getRetransmitTimer() throws UnsupportedOperationException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void setRetransmitTimer(int timeoutMs) throws UnsupportedOperationException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public String getBranchId()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public Request getRequest()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * There is nothing to release, since no transaction backs this activity.
    */
   @Override
   public void terminate() throws ObjectInUseException
   {
   }
}

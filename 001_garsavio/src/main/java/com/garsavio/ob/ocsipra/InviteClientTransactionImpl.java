/*
 * Drives the client side of an INVITE transaction through states 0, 2, 3 and 5. It sends the
 * request, retransmits it on timer A over unreliable transports, and gives up on timer B if
 * nothing arrives. A final response cancels both timers. On unreliable transports a 3xx-6xx final
 * then leaves state 3 only when timer D fires. For 3xx-6xx finals it builds and sends the ACK
 * itself and re-sends that cached ACK for each retransmitted final; for 2xx the ACK is built only
 * when createAck is called. State changes happen under the transaction's lock, while the timeout
 * upcall runs outside it.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.Endpoint;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;

import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.Parameters;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.slee.facilities.Tracer;

class InviteClientTransactionImpl extends AbstractClientTransaction {
   InviteClientTransactionImpl(Tracer tracer, TransactionId transactionID, SipProviderImpl provider, TransactionManager transactionManager, SipRequest request, SipTransport connection2, Endpoint endpoint) {
      super(tracer, transactionID, provider, transactionManager, request, connection2, endpoint);
   }

   protected final boolean isInvite() {
      return true;
   }

   /**
    * Sends first, then arms timer A (unreliable transports only) and timer B, so a send failure
    * leaves no timers running.
    */
   public synchronized void sendRequest() throws SipException {
      this.sendRequest(0);
      this.startRequestRetransmitTimer();
      this.startTransactionTimeoutTimer();
   }

   public synchronized boolean incomingSipResponse(final SipResponse response, SipTransport connection2, Endpoint endpoint, Connection connection) {
      // Integer division gives the class: 180 gives 1, 200 gives 2, 486 gives 4.
      int statusClass = response.getStatusCode() / 100;
      // Set for final responses while the state changes run, and cleared in the finally on every
      // path.
      this.delayTerminationUpcall = statusClass > 1;

      try {
         int transactionState = this.getCurrentState();
         switch(transactionState) {
         case 0:
            // A first 1xx moves to state 2 without being stored as the final response.
            if (statusClass == 1) {
               this.setCurrentState(2);
               return false;
            } else {
               this.setFinalResponse(response, connection);
               // 2xx ends the transaction at once, and no ACK is sent here.
               if (statusClass == 2) {
                  this.setCurrentState(5);
               } else {
                  // Timers A and B are cancelled before the state change so neither fires
                  // afterwards; reliable transports skip state 3 and its timer D. The final
                  // response is already stored, which createAck needs.
                  this.startCompletedTimer();
                  this.setCurrentState(this.isReliableTransport() ? 5 : 3);
                  this.sendAutomaticAck();
               }

               return false;
            }
         default:
            // Any state other than 0, 2, 3 or 5 is treated as a programming error.
            throw new IllegalStateException("Illegal INVITE client transaction state: " + this.getCurrentState());
         case 2:
            // Further 1xx in state 2 change nothing; only finals are stored and acted on.
            if (statusClass > 1) {
               this.setFinalResponse(response, connection);
            }
            if (statusClass == 2) {
               this.setCurrentState(5);
            } else if (statusClass >= 3) {
               this.startCompletedTimer();
               this.setCurrentState(this.isReliableTransport() ? 5 : 3);
               this.sendAutomaticAck();
            }

            return false;
         case 3:
            // A retransmitted 3xx-6xx final gets the same cached ACK again, then execution falls
            // through to return true.
            if (statusClass >= 3) {
               this.sendAutomaticAck();
            }
         case 5:
            // True only in states 3 and 5, after a final response has already been handled.
            return true;
         }
      } finally {
         this.delayTerminationUpcall = false;
      }
   }

   public synchronized Request createAck() throws SipException {
      try {
         // Built once and cached, so every later call, and every re-sent automatic ACK, returns
         // the same request object.
         if (this.ackRequest == null) {
            SipResponse finalResponse = this.getFinalResponse();
            if (finalResponse == null) {
               // Caught below and handed to the caller wrapped in a SipException.
               throw new IllegalStateException("final response not received yet, cannot create ACK");
            }

            Dialog dialog = this.getDialog();
            long cseqNumber;
            // Only a 2xx with a dialog goes through the dialog, using the CSeq number of the final
            // response; everything else, including a 2xx without a dialog, is built by hand.
            if (finalResponse.getStatusCode() < 300 && dialog != null) {
               cseqNumber = finalResponse.getCSeq().getSeqNumber();
               this.ackRequest = (SipRequest)this.createDialogAck(cseqNumber);
            } else {
               this.ackRequest = (SipRequest)this.terminateQuietly();
            }

            return this.ackRequest;
         }
      } catch (SipException e) {
         throw e;
      } catch (Exception e) {
         throw new SipException("unable to create ACK request", e);
      }

      return this.ackRequest;
   }

   private Request createDialogAck(long seqnum) throws SipException, InvalidArgumentException {
      return this.getDialog().createAck(seqnum);
   }

   private Request terminateQuietly() throws SipException {
      SipResponse response = this.getFinalResponse();
      SipRequest request = (SipRequest)this.getRequest();

      try {
         SipRequest ack;
         // 2xx branch: the ACK is a new request, so it gets a fresh Via branch and targets the
         // Contact URI when there is one. It copies From, To, Call-ID and CSeq from the response.
         if (response.getStatusCode() < 300) {
            ContactHeader contact = response.getContact();
            Object uri = contact == null ? (URI)request.getRequestURI().clone() : (URI)contact.getAddress().getURI().clone();
            ack = new SipRequest("ACK", (URI)uri);
            ViaHeader via = (ViaHeader)request.getVia().clone();
            via.setBranch(this.getProvider().getNewBranch());
            ack.setHeader(via);
            ack.setHeader((FromHeader)response.getFrom().clone());
            ack.setHeader((ToHeader)response.getTo().clone());
            ack.setHeader((CallIdHeader)response.getCallId().clone());
            CSeqHeader requestCSeqValue = (CSeqHeader)response.getCSeq().clone();
            requestCSeqValue.setMethod("ACK");
            ack.setHeader(requestCSeqValue);
            // Uses a fixed Max-Forwards of 70 rather than the request's value.
            ack.setHeader(new MaxForwardsHeaderImpl(70));
            LinkedList<RouteHeader> routes = new LinkedList();
            Iterator iterator = response.getHeaders("Record-Route");

            // the route set is the Record-Route list in reverse order
            while(iterator.hasNext()) {
               // Example: Record-Route A then B becomes Route B then A.
               routes.addFirst(this.toRouteHeader((RecordRouteHeader)iterator.next()));
            }

            iterator = routes.iterator();

            while(iterator.hasNext()) {
               RouteHeader route = (RouteHeader)iterator.next();
               ack.addHeader(route);
            }

            return ack;
         } else {
            // 3xx-6xx branch: the request's Via is reused unchanged, so the branch matches this
            // transaction. To comes from the final response, and the request's CSeq number is kept
            // with method ACK.
            ack = new SipRequest("ACK", (URI)request.getRequestURI().clone());
            ack.setHeader((ViaHeader)request.getVia().clone());
            ack.setHeader((FromHeader)request.getFrom().clone());
            ack.setHeader((ToHeader)this.getFinalResponse().getTo().clone());
            ack.setHeader((CallIdHeader)request.getCallId().clone());
            CSeqHeader cseq = (CSeqHeader)request.getCSeq().clone();
            cseq.setMethod("ACK");
            ack.setHeader(cseq);
            MaxForwardsHeader maxForwards = request.getMaxForwards();
            if (maxForwards != null) {
               ack.setHeader((MaxForwardsHeader)maxForwards.clone());
            }

            // Route headers are copied in their original order, unlike the reversed set above.
            Iterator iterator = request.getHeaders("Route");

            while(iterator.hasNext()) {
               RouteHeader requestRouteHeader = (RouteHeader)iterator.next();
               ack.addHeader((RouteHeader)requestRouteHeader.clone());
            }

            return ack;
         }
      } catch (Exception e) {
         // Any failure, including a missing header, is wrapped.
         throw new SipException("unable to create ACK", e);
      }
   }

   private RouteHeader toRouteHeader(RecordRouteHeader recordRouteHeader) {
      RouteHeaderImpl address = new RouteHeaderImpl(recordRouteHeader.getAddress());
      this.copyParameters(recordRouteHeader, address);
      return address;
   }

   private void copyParameters(Parameters source, Parameters dest) {
      Iterator iterator = source.getParameterNames();
      while(iterator.hasNext()) {
         String paramName = (String)iterator.next();
         try {
            // A parameter the destination rejects is skipped, and copying goes on with the next.
            dest.setParameter(paramName, source.getParameter(paramName));
         } catch (ParseException e) {
         }
      }

   }

   /**
    * Called from incomingSipResponse while its lock is held; the synchronized createAck re-enters
    * the same lock. Failures are only logged, and the state change already made stands.
    */
   private void sendAutomaticAck() {
      try {
         SipRequest ack = (SipRequest)this.createAck();
         this.getTransport().sendRequest(ack, this.getPeer());
      } catch (Exception e) {
         this.tracer.warning("unable to send automatic ACK request for 3xx-6xx response", e);
      }

   }

   public void firedTimerA(int retransmitCount) {
      synchronized(this) {
         // Retransmits only while still in state 0. Once any response has moved the state, the
         // reference is cleared and no new timer is set.
         if (this.getCurrentState() == 0) {
            if (this.tracer.isFinestEnabled()) {
               this.tracer.finest(this + " Timer A fired (retransmit=" + retransmitCount + ")");
            }

            this.retransmitRequest();
            this.timerA = this.setTimer(TransactionTimer.A, retransmitCount);
         } else {
            this.timerA = null;
         }

      }
   }

   public void firedTimerB() {
      boolean transactionTimedOut = false;

      try {
         synchronized(this) {
            // Cleared first, so the fired future is dropped whatever the state.
            this.timerB = null;
            if (this.getCurrentState() == 0) {
               if (this.tracer.isFinestEnabled()) {
                  this.tracer.finest(this + " Timer B fired");
               }

               transactionTimedOut = true;
               // Held true during the state change, as for final responses, and reset before the
               // upcall.
               this.delayTerminationUpcall = true;

               try {
                  this.setCurrentState(5);
               } finally {
                  this.delayTerminationUpcall = false;
               }
            }
         }

         // The timeout upcall runs after the lock is released.
         if (transactionTimedOut) {
            if (this.tracer.isFinestEnabled()) {
               this.tracer.finest(this + " did not receive response, transaction timed out");
            }

            this.transactionTimedOut();
         }
      } finally {
         // Runs even if transactionTimedOut throws.
         if (transactionTimedOut) {
            this.postResponseUpcallTasks();
         }

      }

   }

   public void firedTimerD() {
      synchronized(this) {
         // Only state 3 is left by timer D. The future from startCompletedTimer is not kept, so a
         // firing in any other state does nothing.
         if (this.getCurrentState() == 3) {
            if (this.tracer.isFinestEnabled()) {
               this.tracer.finest(this + " Timer D fired");
            }

            this.setCurrentState(5);
         }

      }
   }

   protected void startRequestRetransmitTimer() {
      // Reliable transports never retransmit, so timerA stays null.
      if (!this.isReliableTransport()) {
         this.timerA = this.setTimer(TransactionTimer.A);
      }

   }

   protected void startTransactionTimeoutTimer() {
      this.timerB = this.setTimer(TransactionTimer.B);
   }

   protected void startCompletedTimer() {
      if (this.timerA != null) {
         // cancel(false) lets a timer task that is already running finish.
         this.timerA.cancel(false);
         this.timerA = null;
      }

      if (this.timerB != null) {
         this.timerB.cancel(false);
         this.timerB = null;
      }

      if (!this.isReliableTransport()) {
         this.setTimer(TransactionTimer.D);
      }

   }

   void terminated() {
      synchronized(this) {
         // The timers are cancelled under the lock; the base class is notified after the lock is
         // released.
         if (this.timerA != null) {
            this.timerA.cancel(false);
         }

         if (this.timerB != null) {
            this.timerB.cancel(false);
         }
      }

      super.terminated();
   }

   public String toString() {
      return "InviteClientTransaction[id=" + this.getTransactionID() + "]";
   }

   private SipRequest ackRequest = null;
   private ScheduledFuture timerA;
   private ScheduledFuture timerB;
}

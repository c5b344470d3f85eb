/*
 * Adds client-side counters for rejected connections, queued and sent requests and received
 * responses to the counters inherited from HttpStats, and supplies NO_OP, an implementation that
 * records nothing.
 */
package com.garsavio.slee.resources.http.transport.stats;

/**
 * Interface used by a client-type connector to manage lifecycle events in the statistics counters.
 */
public interface ClientStats extends HttpStats {
   /**
    * Every method here has an empty body, so a connector can report events through this instance
    * without any checks and no counts are kept or changed.
    */
   final ClientStats NO_OP = new ClientStats() {
      public void incrementConnectionsOpened(long delta) {
      }


      public void incrementConnectionsRejected(long delta) {
      }


      public void incrementConnectionsClosed(long delta) {
      }


      public void incrementConnectionsActive(long delta) {
      }


      public void incrementRequestsActive(long delta) {
      }


      public void incrementRequestsQueued(long delta) {
      }


      public void incrementRequestsSent(long delta) {
      }


      public void incrementRequestsTimedOut(long delta) {
      }


      public void incrementResponsesReceived(long delta) {
      }


      public void incrementErrorsRx(long delta) {
      }


      public void incrementErrorsTx(long delta) {
      }


      public void incrementBytesRx(long l) {
      }


      public void incrementBytesTx(long l) {
      }


      public void sampleResponseTime(long responseTime) {
      }
   };


   void incrementConnectionsRejected(long delta);


   void incrementRequestsQueued(long delta);


   void incrementRequestsSent(long delta);


   void incrementResponsesReceived(long delta);

}

/*
 * Adds server-side counters for received requests and sent responses to the inherited HttpStats
 * counters, and supplies NO_OP for when no statistics are to be kept.
 */
package com.garsavio.slee.resources.http.transport.stats;

/**
 * Methods that allow the HTTP RA to notify the SLEE management stats of server specific connection events.
 */
public interface ServerStats extends HttpStats {
   /**
    * Each method's body is empty, so calls made through this instance return at once and nothing
    * is recorded.
    */
   ServerStats NO_OP = new ServerStats() {
      public void incrementConnectionsOpened(long delta) {
      }


      public void incrementConnectionsClosed(long delta) {
      }


      public void incrementConnectionsActive(long delta) {
      }


      public void incrementRequestsActive(long delta) {
      }


      public void incrementRequestsReceived(long delta) {
      }


      public void incrementRequestsTimedOut(long delta) {
      }


      public void incrementResponsesSent(long delta) {
      }


      public void incrementErrorsRx(long delta) {
      }


      public void incrementErrorsTx(long delta) {
      }


      public void incrementBytesRx(long delta) {
      }


      public void incrementBytesTx(long delta) {
      }


      public void sampleResponseTime(long responseTime) {
      }
   };


   void incrementRequestsReceived(long delta);


   void incrementResponsesSent(long delta);
}

package com.garsavio.slee.resources.http.transport.stats;

import com.garsavio.soapra.ByteCounter;

/**
 * Methods that allow the HTTP RA to provide metrics information to SLEE management.
 */
public interface HttpStats extends ByteCounter {
   /**
    * Implementations must also supply incrementBytesRx and incrementBytesTx from ByteCounter, as
    * both NO_OP instances do.
    */
   void incrementConnectionsOpened(long delta);


   void incrementConnectionsClosed(long delta);


   void incrementConnectionsActive(long delta);


   void incrementRequestsActive(long delta);


   void incrementRequestsTimedOut(long delta);


   void incrementErrorsRx(long delta);


   void incrementErrorsTx(long delta);


   void sampleResponseTime(long l);
}

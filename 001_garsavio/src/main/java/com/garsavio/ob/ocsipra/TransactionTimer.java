/*
 * Computes delays for the SIP transaction timers and sends each firing to the matching
 * TimerListener callback. Each constant supplies its own getDelay from a base t1 and a retransmit
 * count, plus a fired method that calls one listener method. The A, E, G and E2 callbacks also
 * receive the count. defaultDelay feeds in the T1 base read from system properties. T1, T2 and T4
 * are fixed when the class loads, so changing the properties later has no effect.
 */
package com.garsavio.ob.ocsipra;

public enum TransactionTimer {
    A {
        @Override
        public long getDelay( long t1, int retransmit ) {
            // Doubles per retransmit: with t1 of 500, retransmit 3 gives 500 << 3 = 4000.
            return dbl( t1, retransmit );
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerA( retransmit );
        }
    },
    B {
        @Override
        public long getDelay( long t1, int retransmit ) {
            // Fixed at 64 times the base, 32000 for a t1 of 500, whatever the retransmit count.
            return 64 * t1;
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerB();
        }
    },
    D {
        @Override
        public long getDelay( long t1, int retransmit ) {
            return 64 * t1;
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerD();
        }
    },
    E {
        @Override
        public long getDelay( long t1, int retransmit ) {
            // Doubling is capped by the global T2 rather than anything derived from t1. With
            // defaults, retransmit 2 gives 2000, while retransmit 4 gives 8000, capped to 4000.
            return Math.min( T2, dbl( t1, retransmit ) );
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerE( retransmit );
        }
    },
    E2 {
        @Override
        public long getDelay( long t1, int retransmit ) {
            // Always T2, ignoring both arguments.
            return T2;
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerE( retransmit );
        }
    },
    F {
        @Override
        public long getDelay( long t1, int retransmit ) {
            return 64 * t1;
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerF();
        }
    },
    G {
        @Override
        public long getDelay( long t1, int retransmit ) {
            return Math.min( T2, dbl( t1, retransmit ) );
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerG( retransmit );
        }
    },
    H {
        @Override
        public long getDelay( long t1, int retransmit ) {
            return 64 * t1;
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerH();
        }
    },
    I {
        @Override
        public long getDelay( long t1, int retransmit ) {
            // Always T4, independent of t1 and the retransmit count.
            return T4;
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerI();
        }
    },
    J {
        @Override
        public long getDelay( long t1, int retransmit ) {
            return 64 * t1;
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerJ();
        }
    },
    K {
        @Override
        public long getDelay( long t1, int retransmit ) {
            return T4;
        }

        @Override
        public void fired( TransactionTimer.TimerListener listener, int retransmit ) {
            listener.firedTimerK();
        }
    };

    public static final long DEFAULT_T1 = 500L;
    public static final long DEFAULT_T2 = 4000L;
    public static final long DEFAULT_T4 = 5000L;
    /**
     * Each value comes from a system property when set, else the default: 500, 4000 and 5000.
     */
    public static final long T1 = Long.getLong( "opencloud.sip.transaction.T1", DEFAULT_T1 );
    public static final long T2 = Long.getLong( "opencloud.sip.transaction.T2", DEFAULT_T2 );
    public static final long T4 = Long.getLong( "opencloud.sip.transaction.T4", DEFAULT_T4 );

    public abstract long getDelay( long t1, int retransmit );

    public abstract void fired( TransactionTimer.TimerListener listener, int retransmit );

    public long defaultDelay() {
        return getDelay( T1, 0 );
    }

    public long defaultDelay( int retransmit ) {
        return getDelay( T1, retransmit );
    }

    /**
     * A negative count throws; otherwise the result is t1 shifted left by the count, doubling it
     * each time.
     */
    static long dbl( long t1, int retransmit ) {
        if( retransmit < 0 )
            throw new IllegalArgumentException( "retransmit param must be >= 0" );

        return t1 << retransmit;
    }

    /**
     * One callback per timer. E and E2 both end in firedTimerE, which only the retransmit count
     * distinguishes.
     */
    public interface TimerListener {
        void firedTimerA( int retransmit );

        void firedTimerB();

        void firedTimerD();

        void firedTimerE( int retransmit );

        void firedTimerF();

        void firedTimerG( int retransmit );

        void firedTimerH();

        void firedTimerI();

        void firedTimerJ();

        void firedTimerK();
    }
}

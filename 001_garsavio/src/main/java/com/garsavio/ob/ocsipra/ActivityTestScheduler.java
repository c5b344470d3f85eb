package com.garsavio.ob.ocsipra;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.message.Response;

/**
 * The timers of the RA's dialogs, on the SLEE's timer. Each calls back into the
 * DialogActivityHandler, which finds the dialog by its handle:
 * <ul>
 * <li>a 2xx to an INVITE is retransmitted (processDialogResponse) from T1, doubling up to T2,
 * until the ACK cancels it; after 64*T1 it gives up (endDialogActivity);</li>
 * <li>the UAC's ACK timer ends after 64*T1 (handleDialogTermination);</li>
 * <li>a reliable provisional response is retransmitted (retransmitDialogResponse) from T1,
 * doubling, until its PRACK; after 64*T1 it expires (processPrack).</li>
 * </ul>
 */
final class ActivityTestScheduler {

    ActivityTestScheduler(DialogActivityHandler handler, Timer timer) {
        this.handler = handler;
        this.timer = timer;
    }

    Timer getTimer() {
        return timer;
    }

    /**
     * Cancels every timer; the SLEE's timer itself stays.
     */
    void stop() {
        for (Map<?, Backoff> tasks : Arrays.asList(retransmits, ackTimers, reliableResponses)) {
            for (Iterator<Backoff> it = tasks.values().iterator(); it.hasNext();) {
                it.next().cancel();
                it.remove();
            }
        }
    }

    void startRetransmit(final DialogActivityHandle handle, final Response response) {
        start(retransmits, handle, new Backoff(TransactionTimer.T1, TransactionTimer.T2) {
            @Override
            void fire() {
                handler.processDialogResponse(handle, response);
            }

            @Override
            void giveUp() {
                handler.endDialogActivity(handle);
            }
        });
    }

    void cancelRetransmit(DialogActivityHandle handle) {
        cancel(retransmits, handle);
    }

    void startAckTimer(final DialogActivityHandle handle) {
        start(ackTimers, handle, new Backoff(64 * TransactionTimer.T1, 64 * TransactionTimer.T1) {
            @Override
            void fire() {
            }

            @Override
            void giveUp() {
                handler.handleDialogTermination(handle);
            }
        });
    }

    void cancelAckTimer(DialogActivityHandle handle) {
        cancel(ackTimers, handle);
    }

    void recordReliableResponse(final DialogActivityHandle handle, final RAckInfo rack, final Response response) {
        start(reliableResponses, Arrays.asList(handle, rack), new Backoff(TransactionTimer.T1, Long.MAX_VALUE / 2) {
            @Override
            void fire() {
                handler.retransmitDialogResponse(handle, response);
            }

            @Override
            void giveUp() {
                handler.processPrack(handle, rack);
            }
        });
    }

    void acknowledgePrack(DialogActivityHandle handle, RAckInfo rack) {
        cancel(reliableResponses, Arrays.asList(handle, rack));
    }

    /**
     * The dialog no longer waits for these reliable responses (it is confirmed or over): their
     * retransmissions stop, and they expire as soon as the caller has released the dialog.
     */
    void scheduleReliableFlush(final DialogActivityHandle handle, final Collection<RAckInfo> racks) {
        for (RAckInfo rack : racks) {
            cancel(reliableResponses, Arrays.asList(handle, rack));
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (RAckInfo rack : racks) {
                    handler.processPrack(handle, rack);
                }
            }
        }, 0L);
    }

    private <K> void start(Map<K, Backoff> tasks, K key, Backoff backoff) {
        backoff.tasks = tasks;
        backoff.key = key;
        Backoff previous = tasks.put(key, backoff);
        if (previous != null) {
            previous.cancel();
        }
        backoff.schedule();
    }

    private static <K> void cancel(Map<K, Backoff> tasks, K key) {
        Backoff backoff = tasks.remove(key);
        if (backoff != null) {
            backoff.cancel();
        }
    }

    /**
     * Fires after interval, interval*2, ... (capped), until 64*T1 have passed since it started;
     * then it gives up instead.
     */
    private abstract class Backoff {
        private long interval;
        private final long cap;
        private long elapsed;
        private TimerTask task;
        private boolean cancelled;
        Map<?, Backoff> tasks;
        Object key;

        Backoff(long interval, long cap) {
            this.interval = interval;
            this.cap = cap;
        }

        abstract void fire();

        abstract void giveUp();

        synchronized void schedule() {
            if (cancelled) {
                return;
            }
            task = new TimerTask() {
                @Override
                public void run() {
                    expired();
                }
            };
            timer.schedule(task, interval);
        }

        synchronized void cancel() {
            cancelled = true;
            if (task != null) {
                task.cancel();
            }
        }

        private void expired() {
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                elapsed += interval;
                interval = Math.min(2 * interval, cap);
            }
            try {
                if (elapsed >= 64 * TransactionTimer.T1) {
                    tasks.remove(key, this);
                    giveUp();
                    return;
                }
                fire();
            } catch (RuntimeException e) {
                handler.getTracer().warning("dialog timer failed", e);
            }
            schedule();
        }
    }

    private final DialogActivityHandler handler;
    private final Timer timer;
    private final Map<DialogActivityHandle, Backoff> retransmits = new ConcurrentHashMap<DialogActivityHandle, Backoff>();
    private final Map<DialogActivityHandle, Backoff> ackTimers = new ConcurrentHashMap<DialogActivityHandle, Backoff>();
    private final Map<Object, Backoff> reliableResponses = new ConcurrentHashMap<Object, Backoff>();
}

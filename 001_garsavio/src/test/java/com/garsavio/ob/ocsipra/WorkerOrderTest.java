/*
 * Submits 900 tasks, 300 for each of three Call-IDs, interleaved, to the executor WorkerPools
 * builds for a stack with four workers and a queue of five. Each task records its sequence number
 * in its Call-ID's list, counts any overlap with another task of that Call-ID, and reports its
 * Call-ID's String.hashCode as its own hash. setFuture and finish calls are counted on every task.
 * The test then checks each list reads 0 to 299 in order, with no overlap, and that the two counts
 * match after shutdown.
 */
package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WorkerOrderTest {

    /**
     * The stack's worker pool, four threads with room for five queued tasks, given tasks as the
     * transport manager hands them over from a stream connection: hashed by Call-ID, told when the
     * pool is behind and when it has caught up. Tasks of one Call-ID run one at a time and in
     * order, even when one of them throws, and every suspend is matched by a resume.
     */
    @Test
    public void tasksOfOneCallIdRunInOrder() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "workerPoolSize", "4");
        properties.setProperty(SipStackManager.STACK_KEY_PREFIX + "workerQueueSize", "5");
        ExecutorService worker = WorkerPools.createExecutor(new SipStackImpl(properties, new TracerFactory(), null));
        String[] callIds = {"a84b4c76e66710", "1j9FpLxk3uxtm8tn", "f81d4fae-7dec-11d0-a765"};
        final int perCall = 300;
        final List<List<Integer>> seen = new ArrayList<List<Integer>>();
        // running[c] counts tasks of Call-ID c inside run at once; any value other than 1 after
        // the increment is an overlap.
        final AtomicInteger[] running = new AtomicInteger[callIds.length];
        final AtomicInteger overlaps = new AtomicInteger();
        final AtomicInteger suspends = new AtomicInteger();
        final AtomicInteger resumes = new AtomicInteger();
        // 3 × 300 = 900 counts. The countdown sits in finally, so the three tasks that throw still
        // count.
        final CountDownLatch done = new CountDownLatch(callIds.length * perCall);
        for (int c = 0; c < callIds.length; c++) {
            seen.add(Collections.synchronizedList(new ArrayList<Integer>()));
            running[c] = new AtomicInteger();
        }
        // The outer loop runs over sequence numbers, so submission order is a0, b0, c0, a1, b1, c1
        // and the three Call-IDs interleave.
        for (int i = 0; i < perCall; i++) {
            for (int c = 0; c < callIds.length; c++) {
                final int call = c;
                final int seq = i;
                // The hash is computed once, outside the task, and hashCode returns it unchanged.
                final int hash = callIds[c].hashCode();
                worker.execute(new SipTransportTask() {
                    public void run() {
                        try {
                            if (running[call].incrementAndGet() != 1) {
                                overlaps.incrementAndGet();
                            }
                            seen.get(call).add(seq);
                            running[call].decrementAndGet();
                            // Each Call-ID's task 100 throws after recording itself, three
                            // failures in all; tasks 101 to 299 must still run and keep their
                            // order.
                            if (seq == 100) {
                                throw new IllegalStateException("task fails");
                            }
                        } finally {
                            done.countDown();
                        }
                    }

                    // The test counts setFuture as a suspend and finish as a resume; rejected is
                    // left empty.
                    public void setFuture(Future future) {
                        suspends.incrementAndGet();
                    }

                    public void finish() {
                        resumes.incrementAndGet();
                    }

                    public void rejected() {
                    }

                    public int hashCode() {
                        return hash;
                    }
                });
            }
        }
        // All 900 tasks must finish within 10 seconds, or the test fails before checking the
        // order.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, overlaps.get());
        for (int c = 0; c < callIds.length; c++) {
            List<Integer> order = seen.get(c);
            assertEquals(perCall, order.size());
            for (int i = 0; i < perCall; i++) {
                // Each list must be exactly 0, 1, 2 … 299, in that order.
                assertEquals(i, order.get(i).intValue());
            }
        }
        // The counts are read only after shutdown and awaitTermination, so every finish call has
        // been made. A positive suspend count needs the queue of five to have filled at least
        // once.
        worker.shutdown();
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(suspends.get() > 0);
        assertEquals(suspends.get(), resumes.get());
    }

    /**
     * Joins TaskListener and Task so one anonymous class can be handed to execute as both.
     */
    interface SipTransportTask extends TaskListener, Task {
    }
}

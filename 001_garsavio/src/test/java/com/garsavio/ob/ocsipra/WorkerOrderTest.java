package com.garsavio.ob.ocsipra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WorkerOrderTest {

    /**
     * As the worker pool wraps its threads: four threads, eight lanes, tasks hashed by Call-ID.
     * Tasks of one Call-ID run one at a time and in order, even when one of them throws.
     */
    @Test
    public void tasksOfOneCallIdRunInOrder() throws Exception {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setUncaughtExceptionHandler((t, e) -> { });
                        return thread;
                    }
                });
        ExecutorService worker = ExecutorWrapper.wrap(pool, 8);
        String[] callIds = {"a84b4c76e66710", "1j9FpLxk3uxtm8tn", "f81d4fae-7dec-11d0-a765"};
        final int perCall = 300;
        final List<List<Integer>> seen = new ArrayList<List<Integer>>();
        final AtomicInteger[] running = new AtomicInteger[callIds.length];
        final AtomicInteger overlaps = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(callIds.length * perCall);
        for (int c = 0; c < callIds.length; c++) {
            seen.add(Collections.synchronizedList(new ArrayList<Integer>()));
            running[c] = new AtomicInteger();
        }
        for (int i = 0; i < perCall; i++) {
            for (int c = 0; c < callIds.length; c++) {
                final int call = c;
                final int seq = i;
                final int hash = callIds[c].hashCode();
                worker.execute(new Runnable() {
                    public void run() {
                        try {
                            if (running[call].incrementAndGet() != 1) {
                                overlaps.incrementAndGet();
                            }
                            seen.get(call).add(seq);
                            running[call].decrementAndGet();
                            if (seq == 100) {
                                throw new IllegalStateException("task fails");
                            }
                        } finally {
                            done.countDown();
                        }
                    }

                    public int hashCode() {
                        return hash;
                    }
                });
            }
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, overlaps.get());
        for (int c = 0; c < callIds.length; c++) {
            List<Integer> order = seen.get(c);
            assertEquals(perCall, order.size());
            for (int i = 0; i < perCall; i++) {
                assertEquals(i, order.get(i).intValue());
            }
        }
        worker.shutdown();
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS));
    }
}

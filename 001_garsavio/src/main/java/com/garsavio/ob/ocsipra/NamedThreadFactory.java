/*
 * Wraps another ThreadFactory and names each thread it creates "<prefix>-thread-<n>". Counters
 * live in a static map keyed by prefix, so every factory with the same prefix continues one
 * sequence. Wrapping a NamedThreadFactory joins the prefixes with "-" and keeps only the innermost
 * plain delegate, so names never nest more than one level of wrapping.
 */
package com.garsavio.ob.ocsipra;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    private final ThreadFactory delegate;
    private final String namePrefix;
    private final AtomicInteger threadCounter;

    public NamedThreadFactory(String namePrefix) {
        this(Executors.defaultThreadFactory(), namePrefix);
    }

    public NamedThreadFactory(ThreadFactory delegate, String namePrefix) {
        if (delegate == null) throw new IllegalArgumentException("delegate cannot be null");
        if (namePrefix == null) throw new IllegalArgumentException("namePrefix cannot be null");

        if (delegate instanceof NamedThreadFactory) {
            // Wrapping a factory with prefix "sip" in one with prefix "worker" gives prefix
            // "sip-worker" and threads "sip-worker-thread-1", "-2" and so on. The inner prefix
            // already contains its own ancestors', since it was joined when that factory was
            // built.
            namePrefix = ((NamedThreadFactory) delegate).getNamePrefix()+"-"+namePrefix;
            do {
                delegate = ((NamedThreadFactory) delegate).getDelegate();
            }
            while(delegate instanceof NamedThreadFactory);
        }

        this.delegate = delegate;
        this.namePrefix = namePrefix;
        // The map is a plain HashMap, so every access holds its lock. Counters start at 1 and are
        // never removed.
        synchronized (COUNTERS) {
            if (COUNTERS.containsKey(namePrefix)) {
                threadCounter = COUNTERS.get(namePrefix);
            }
            else {
                threadCounter = new AtomicInteger(1);
                COUNTERS.put(namePrefix, threadCounter);
            }
        }
    }

    public String getNamePrefix() { return namePrefix; }

    public ThreadFactory getDelegate() { return delegate; }

    public Thread newThread(Runnable runnable) {
        Thread newThread = delegate.newThread(runnable);
        newThread.setName(namePrefix+"-thread-"+threadCounter.getAndIncrement());
        return newThread;
    }

    private static final Map<String,AtomicInteger> COUNTERS = new HashMap<String,AtomicInteger>();
}

/*
 * Presents several Processor resolvers as one Processor for DNS queries. Each setter loops over
 * the list and passes the setting to every resolver, while send and sendAsync hand the query to a
 * fresh Resolution. The Resolution copies the list, may rotate it for round-robin load balancing,
 * and queries the first resolver. On failure it retries resolvers that timed out and moves on to
 * the next one, ending with the first answer or the recorded error. The resolver list,
 * load-balance flag, round-robin counter and retry count are read by each Resolution when it is
 * built; the static helpers at the end expose the same fields inside the package.
 */
package com.garsavio.ob.ocsipra;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ExtendedResolver implements Processor {
    /**
     * Resolvers in query order. Each Resolution copies this list into an array when created, so
     * addResolver or removeResolver does not affect a query already under way.
     */
    private List resolvers;
    private boolean loadBalance = false;
    /**
     * Counter that rotates the starting resolver when loadBalance is on; it is read and advanced
     * in the Resolution constructor.
     */
    private int roundRobinIndex = 0;
    /**
     * Most times one resolver is sent the same query after timeouts; copied into each Resolution.
     */
    private int retries = 3;
    /**
     * Passed to setTimeout on resolvers built from server names; this class's own setTimeout takes
     * its argument as seconds.
     */
    private static final int DEFAULT_TIMEOUT = 5;

    private void initResolvers() {
        resolvers = new ArrayList();
    }

    /**
     * Builds one HostResolver per server from ResolverConfig; when the config gives null, falls
     * back to a single HostResolver from its no-argument constructor, with no timeout applied.
     */
    public ExtendedResolver() throws UnknownHostException {
        initResolvers();
        String[] servers = ResolverConfig.getConfig().getServers();
        if (servers != null) {
            for (int i = 0; i < servers.length; i++) {
                Processor r = new HostResolver(servers[i]);
                r.setTimeout(DEFAULT_TIMEOUT);
                resolvers.add(r);
            }
        }
        else {
            resolvers.add(new HostResolver());
        }
    }

    public ExtendedResolver(String[] servers) throws UnknownHostException {
        initResolvers();
        for (int i = 0; i < servers.length; i++) {
            Processor r = new HostResolver(servers[i]);
            r.setTimeout(DEFAULT_TIMEOUT);
            resolvers.add(r);
        }
    }

    /**
     * The given processors are added as they are, without DEFAULT_TIMEOUT being applied.
     */
    public ExtendedResolver(Processor[] res) throws UnknownHostException {
        initResolvers();
        for (int i = 0; i < res.length; i++) {
            resolvers.add(res[i]);
        }
    }

    public void setPort(int port) {
        for (int i = 0; i < resolvers.size(); i++) {
            Processor r = (Processor) resolvers.get(i);
            r.setPort(port);
        }
    }

    public void setTcp(boolean flag) {
        for (int i = 0; i < resolvers.size(); i++) {
            Processor r = (Processor) resolvers.get(i);
            r.setTcp(flag);
        }
    }

    public void setIgnoreTruncation(boolean flag) {
        for (int i = 0; i < resolvers.size(); i++) {
            Processor r = (Processor) resolvers.get(i);
            r.setIgnoreTruncation(flag);
        }
    }

    public void setEdnsLevel(int level) {
        for (int i = 0; i < resolvers.size(); i++) {
            Processor r = (Processor) resolvers.get(i);
            r.setEdnsLevel(level);
        }
    }

    public void setEdns(int level, int payloadSize, int xrcode, List options) {
        for (int i = 0; i < resolvers.size(); i++) {
            Processor r = (Processor) resolvers.get(i);
            r.setEdns(level, payloadSize, xrcode, options);
        }
    }

    public void setTsigKey(TsigKey key) {
        for (int i = 0; i < resolvers.size(); i++) {
            Processor r = (Processor) resolvers.get(i);
            r.setTsigKey(key);
        }
    }

    public void setTimeoutDetailed(int secs, int millisecs) {
        for (int i = 0; i < resolvers.size(); i++) {
            Processor r = (Processor) resolvers.get(i);
            r.setTimeoutDetailed(secs, millisecs);
        }
    }

    /**
     * Whole seconds only; every resolver gets the value with zero milliseconds.
     */
    public void setTimeout(int secs) {
        setTimeoutDetailed(secs, 0);
    }

    /**
     * Blocks until the first answer arrives or every attempt has failed; see Resolution.resolve.
     */
    public Message2 send(Message2 m) throws IOException {
        Resolution res = new Resolution(this, m);
        return res.resolve();
    }

    /**
     * Returns the Resolution itself, which is also the id later passed to listener.receive or
     * listener.fail.
     */
    public Object sendAsync(Message2 m, ResultListener listener) {
        Resolution res = new Resolution(this, m);
        res.start(listener);
        return res;
    }

    /**
     * An index at or past the end gives null; a negative index reaches List.get and throws.
     */
    public Processor getResolver(int n) {
        if (n < resolvers.size()) {
            return (Processor) resolvers.get(n);
        }
        return null;
    }

    /**
     * A new array on each call, so changing it leaves the list unchanged.
     */
    public Processor[] getResolvers() {
        return (Processor[]) resolvers.toArray(new Processor[resolvers.size()]);
    }

    public void addResolver(Processor r) {
        resolvers.add(r);
    }

    public void removeResolver(Processor r) {
        resolvers.remove(r);
    }

    public void setLoadBalance(boolean flag) {
        loadBalance = flag;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * This class is used to keep track of one or more asynchronous requests that
     * have been sent to 0 or more resolvers.  It also is the ResultListener for
     * the subrequests, and it handles issuing retries and dealing with multiple
     * responses.
     */
    private static class Resolution implements ResultListener {
        /**
         * The copied and possibly rotated list; indexes in sent and inprogress follow this order.
         */
        Processor[] resolvers;
        /**
         * sent counts attempts per resolver; inprogress holds the id of each resolver's latest
         * attempt, which fail uses to find the resolver that failed.
         */
        int[] sent;
        Object[] inprogress;
        int retries;
        /**
         * Attempts neither answered nor failed yet; when a failure brings it to zero, the
         * resolution ends with thrown.
         */
        int outstanding;
        /**
         * Once set, receive and fail ignore later callbacks, so only the first outcome is
         * reported.
         */
        boolean done;
        Message2 query;
        Message2 response;
        Throwable thrown;
        ResultListener listener;

        public Resolution(ExtendedResolver eres, Message2 query) {
            List l = eres.resolvers;
            resolvers = (Processor[]) l.toArray(new Processor[l.size()]);
            if (eres.loadBalance) {
                int nres = resolvers.length;

                // Note: this isn't synchronized.
                int start = eres.roundRobinIndex++ % nres;
                // The counter is reduced modulo nres only after it exceeds nres. With nres 3 it
                // runs 1, 2, 3, 4 then back to 1, so successive queries start at 0, 1, 2, 0, 1.
                if (eres.roundRobinIndex > nres)
                    eres.roundRobinIndex %= nres;

                // Rotates the copy to begin at start: start 1 over [A,B,C] gives [B,C,A]. Start 0
                // keeps the copy as it is.
                if (start > 0) {
                    Processor[] shuffle = new Processor[nres];
                    for (int i = 0; i < nres; i++)
                        shuffle[i] = resolvers[(i + start) % nres];
                    resolvers = shuffle;
                }
            }
            sent = new int[resolvers.length];
            inprogress = new Object[resolvers.length];
            retries = eres.retries;
            this.query = query;
        }

        /** Sends a message to the next resolver. */
        public void sendTo(int n) {
            // Callers must hold this object's monitor, as start and fail do, because the failure
            // branch may call notifyAll. The attempt is counted before sending so fail sees
            // correct totals.
            sent[n]++;
            outstanding++;

            try {
                inprogress[n] = resolvers[n].sendAsync(query, this);
            }
            catch (Throwable t) {
                // A send that throws at once ends the whole resolution, with no retry and no next
                // resolver. The blocking caller is woken, or the listener is told, with a
                // non-Exception throwable wrapped in a RuntimeException carrying its message.
                thrown = t;
                done = true;
                if (listener == null) {
                    notifyAll();
                }
                else {
                    listener.fail(this, t instanceof Exception ? (Exception) t
                            : new RuntimeException(t.getMessage()));
                }
            }
        }

        /** Performs a synchronous resolution. */
        public Message2 resolve() throws IOException {
            try {
                // Resolver 0 is queried synchronously. A placeholder object goes into
                // inprogress[0] so fail can match this attempt by identity.
                sent[0]++;
                outstanding++;
                inprogress[0] = new Object();
                return resolvers[0].send(query);
            }
            catch (Exception e) {
                // Runs the exception through the asynchronous failure logic, which may retry
                // resolver 0 and start resolver 1, both reporting back through receive or fail.
                // With retries 3, two resolvers and a timeout, sent becomes [2,1] and outstanding
                // becomes 2, so the wait below follows.
                fail(inprogress[0], e);
            }

            if (!done) {
                synchronized (this) {
                    // Waits for receive or fail to set done and call notifyAll. An interrupt sets
                    // done so late callbacks are ignored, restores the thread's interrupt flag,
                    // and surfaces as InterruptedIOException.
                    while (!done) {
                        try {
                            wait();
                        }
                        catch (InterruptedException ex) {
                            done = true;
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("interrupted");
                        }
                    }
                }
            }

            if (response != null)
                return response;

            // Rethrows the recorded cause with its own type where possible; a null cause or a
            // checked non-IO cause becomes IllegalStateException.
            if (thrown instanceof IOException)
                throw (IOException) thrown;
            else if (thrown instanceof RuntimeException)
                throw (RuntimeException) thrown;
            else if (thrown instanceof Error)
                throw (Error) thrown;
            else
                throw new IllegalStateException("ExtendedResolver failure");
        }

        /** Performs a asynchronous resolution. */
        public synchronized void start(ResultListener async) {
            // The listener is set before sending so that sendTo's failure path reports to it
            // instead of calling notifyAll.
            this.listener = async;
            sendTo(0);
        }

        /**
         * ResultListener.receive() handler.  This is called when a query sent
         * asynchronously in start() completes.  This calls the caller's
         * ResultListener.
         */
        public void receive(Object id, Message2 m) {
            if (DnsOptions.hasOption("verbose"))
                System.err.println("ExtendedResolver: received message");

            // The first answer wins. A blocking resolve is only woken here, while an asynchronous
            // listener is called after the lock is released.
            synchronized (this) {
                if (done) {
                    return;
                }
                response = m;
                done = true;
                if (listener == null) {
                    notifyAll();
                    return;
                }
            }
            listener.receive(this, response);
        }

        /**
         * ResultListener.fail() handler.  This is called when a query sent
         * asynchronously in start() completes.  This handles retries; if they
         * are exhausted, the caller's ResultListener is called.
         */
        public void fail(Object id, Exception e) {
            if (DnsOptions.hasOption("verbose"))
                System.err.println("ExtendedResolver: got " + e);

            synchronized (this) {
                // Decremented before the done check, so the count stays exact even for failures
                // that arrive late.
                outstanding--;
                if (done)
                    return;
                int n;
                for (n = 0; n < inprogress.length; n++) {
                    if (inprogress[n] == id)
                        break;
                }
                // An id not found in inprogress is ignored, such as an older attempt whose slot a
                // retry to the same resolver has since replaced.
                if (n == inprogress.length)
                    return;
                boolean startnext = false;
                boolean alldone = false;
                // Only a resolver's first failure starts the next resolver, so each resolver
                // starts its successor at most once; the last one has none.
                if (sent[n] == 1 && n < resolvers.length - 1)
                    startnext = true;

                // If we communicated with the server and got an incorrect
                // answer, don't send it the query again.
                if (e instanceof InterruptedIOException) {
                    // A timeout resends to the same resolver until it has been sent the query
                    // retries times. The timeout is kept as the cause only if nothing was recorded
                    // before.
                    if (sent[n] < retries)
                        sendTo(n);
                    if (thrown == null)
                        thrown = e;
                }
                else if (e instanceof SocketException) {
                    // A socket error replaces only a missing cause or a timeout, and the resolver
                    // is not retried.
                    if (thrown == null
                            || thrown instanceof InterruptedIOException)
                        thrown = e;
                }
                else {
                    // Any other failure becomes the cause, replacing earlier ones, with no retry
                    // of that resolver.
                    thrown = e;
                }
                // sendTo may have ended the resolution because its send threw; it has then already
                // woken the caller or told the listener.
                if (done)
                    return;
                if (startnext)
                    sendTo(n + 1);
                if (done)
                    return;
                // With no attempt left in flight, every path is used up: the blocking caller is
                // woken, or the listener is told below, after the lock is released.
                if (outstanding == 0) {
                    alldone = true;
                    done = true;
                    if (listener == null) {
                        notifyAll();
                        return;
                    }
                }
                if (!alldone) {
                    return;
                }
            }
            // ResultListener.fail takes an Exception, so an Error or other Throwable is wrapped
            // with its message.
            if (!(thrown instanceof Exception))
                thrown = new RuntimeException(thrown.getMessage());
            listener.fail(this, (Exception) thrown);
        }
    }

    /**
     * Package access to the private state. nextRoundRobinIndex returns the value before
     * incrementing it, and advanceRoundRobin stores and returns the counter modulo nres.
     */
    static List resolversOf(ExtendedResolver extendedResolver) {
        return extendedResolver.resolvers;
    }

    static boolean loadBalanceOf(ExtendedResolver extendedResolver) {
        return extendedResolver.loadBalance;
    }

    static int nextRoundRobinIndex(ExtendedResolver extendedResolver) {
        return extendedResolver.roundRobinIndex++;
    }

    static int roundRobinIndexOf(ExtendedResolver extendedResolver) {
        return extendedResolver.roundRobinIndex;
    }

    static int advanceRoundRobin(ExtendedResolver extendedResolver, int nres) {
        return extendedResolver.roundRobinIndex %= nres;
    }

    static int retriesOf(ExtendedResolver extendedResolver) {
        return extendedResolver.retries;
    }
}

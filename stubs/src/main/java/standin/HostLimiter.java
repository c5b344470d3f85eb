/*
 * Stand-in for a rate limiter the SLEE container hands an RA as its config property
 * "limiter/inbound_initial_requests": at most a given number of units in each second, or no limit
 * when that number is negative. The override limiter/inbound_initial_requests=N sets it.
 */
package standin;

import com.garsavio.rhino.limiting.RateLimiterEndpoint;

final class HostLimiter implements RateLimiterEndpoint {
    static final String NAME = "limiter/inbound_initial_requests";

    private final int perSecond;
    private long second;
    private int used;

    HostLimiter(int perSecond) {
        this.perSecond = perSecond;
    }

    public boolean useUnit() {
        return useUnits(1);
    }

    public synchronized boolean useUnits(int numUnits) {
        if (perSecond < 0) return true;
        long now = System.currentTimeMillis() / 1000;
        if (now != second) {
            second = now;
            used = 0;
        }
        if (used + numUnits > perSecond) return false;
        used += numUnits;
        return true;
    }

    public void forceUseUnit() {
        forceUseUnits(1);
    }

    public synchronized void forceUseUnits(int numUnits) {
        useUnits(0);
        used += numUnits;
    }

    @Override
    public String toString() {
        return perSecond < 0 ? "no limit" : perSecond + "/s";
    }
}

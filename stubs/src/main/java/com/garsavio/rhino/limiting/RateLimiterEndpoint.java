/* Stand-in for the SLEE container's API: the container is a host program, not rebuilt here. Called members only. */
package com.garsavio.rhino.limiting;

public interface RateLimiterEndpoint {
    boolean useUnit();

    boolean useUnits(int numUnits);

    void forceUseUnit();

    void forceUseUnits(int numUnits);
}

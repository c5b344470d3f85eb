/* Stand-in for the SLEE container's API: the container is a host program, not rebuilt here. Called members only. */
package com.garsavio.rhino.monitoring.stats.ext;

public class UnknownStatsParameterSetException extends Exception {
    public UnknownStatsParameterSetException(String message) {
        super(message);
    }
}

/* Stand-in for the SLEE container's API: the container is a host program, not rebuilt here. Called members only. */
package com.garsavio.monitoring.annotations;

public enum SampleUnits {
    NANOSECONDS, MILLISECONDS
}

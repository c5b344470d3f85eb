/* Stand-in for the SLEE container's API: the container is a host program, not rebuilt here. Called members only. */
package com.garsavio.rhino.monitoring.stats;

import com.garsavio.monitoring.ParameterSet;
import com.garsavio.rhino.monitoring.stats.ext.UnknownStatsParameterSetException;
import com.garsavio.rhino.monitoring.stats.ext.UnknownStatsParameterTypeException;

public interface ResourceAdaptorStatsManager {
    ParameterSet getRootParameterSet();

    ParameterSet getOrCreateParameterSet(ParameterSet parent, String name, String type)
        throws UnknownStatsParameterSetException, UnknownStatsParameterTypeException;

    ParameterSet getOrCreateParameterSet(ParameterSet parent, String name);
}

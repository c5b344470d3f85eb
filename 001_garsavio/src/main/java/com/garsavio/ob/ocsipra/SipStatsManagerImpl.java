/*
 * Creates or fetches the worker pool, transport and transaction statistics sets of the SIP
 * resource adaptor through the Rhino stats manager. Top-level sets hang off the root parameter set
 * and name their type explicitly; child sets hang off a parent that must itself be a ParameterSet
 * and take no type name. Checked lookup failures are rethrown as RuntimeException, so callers see
 * only unchecked errors.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.monitoring.ParameterSet;
import com.garsavio.rhino.monitoring.stats.ResourceAdaptorStatsManager;
import com.garsavio.rhino.monitoring.stats.ext.UnknownStatsParameterSetException;
import com.garsavio.rhino.monitoring.stats.ext.UnknownStatsParameterTypeException;
import com.garsavio.slee.resources.sip.stats.SipStatsManager;
import com.garsavio.slee.resources.sip.stats.TransactionStats;
import com.garsavio.slee.resources.sip.stats.TransportStats;
import com.garsavio.slee.resources.sip.stats.WorkerPoolStats;

/**
 * Delegate pattern stats manager for creating the SIP RA specific stats sets.
 */
class SipStatsManagerImpl implements SipStatsManager {
    private final ResourceAdaptorStatsManager statsManager;
    private final ParameterSet rootParameterSet;

    public SipStatsManagerImpl(final ResourceAdaptorStatsManager statsManager) {
        this.statsManager = statsManager;
        // The root set is read once and is the parent of every top-level set.
        rootParameterSet = statsManager.getRootParameterSet();
    }

    @Override
    public WorkerPoolStats getPoolStats(final String name) {
        try {
            // The type name selects the kind of parameter set created; an unknown set or type is
            // rethrown unchecked.
            return (WorkerPoolStats)statsManager.getOrCreateParameterSet(rootParameterSet, name, "WorkerPoolStats");
        } catch (UnknownStatsParameterSetException e) {
            throw new RuntimeException(e);
        } catch (UnknownStatsParameterTypeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public WorkerPoolStats getPoolStats(final WorkerPoolStats parent, final String name) {
        // The parent must also be a ParameterSet so it can be passed to the stats manager;
        // otherwise IllegalArgumentException is thrown before the cast.
        if (!(parent instanceof ParameterSet)) {
            throw new IllegalArgumentException("parent is not a valid ParameterSet: " + parent);
        }
        // A child set gets no type name and is cast to the same stats type as its parent.
        return (WorkerPoolStats)statsManager.getOrCreateParameterSet((ParameterSet)parent, name);
    }

    @Override
    public TransportStats getTransportStats(final String name) {
        try {
            // Same pattern as getPoolStats, with the type name TransportStats.
            return (TransportStats)statsManager.getOrCreateParameterSet(rootParameterSet, name, "TransportStats");
        } catch (UnknownStatsParameterSetException e) {
            throw new RuntimeException(e);
        } catch (UnknownStatsParameterTypeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public TransportStats getTransportStats(final TransportStats parent, final String name) {
        if (!(parent instanceof ParameterSet)) {
            throw new IllegalArgumentException("parent is not a valid ParameterSet: " + parent);
        }
        return (TransportStats)statsManager.getOrCreateParameterSet((ParameterSet)parent, name);
    }

    @Override
    public TransactionStats getTransactionStats(final String name) {
        try {
            // Same pattern as getPoolStats, with the type name TransactionStats.
            return (TransactionStats)statsManager.getOrCreateParameterSet(rootParameterSet, name, "TransactionStats");
        } catch (UnknownStatsParameterSetException e) {
            throw new RuntimeException(e);
        } catch (UnknownStatsParameterTypeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public TransactionStats getTransactionStats(final TransactionStats parent, final String name) {
        // Same parent check as the other child lookups; a parent that is not a ParameterSet is
        // rejected.
        if (!(parent instanceof ParameterSet)) {
            throw new IllegalArgumentException("parent is not a valid ParameterSet: " + parent);
        }
        return (TransactionStats)statsManager.getOrCreateParameterSet((ParameterSet)parent, name);
    }
}

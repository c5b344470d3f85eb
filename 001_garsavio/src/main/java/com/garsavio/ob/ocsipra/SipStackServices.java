/*
 * Gathers in one interface the stack object returned by getTimer, a scheduled executor and the
 * transport statistics.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.stats.TransportStats;

import java.util.concurrent.ScheduledExecutorService;

public interface SipStackServices
{
    SipStackImpl getTimer();
    ScheduledExecutorService getScheduler();
    TransportStats getTransportStats();
}

package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.stats.SipStatsManager;

import javax.slee.facilities.AlarmFacility;

/**
 * Read-only settings and facilities for a transport. The connect, read and write timeouts are in
 * milliseconds.
 */
public interface TransportConfig {
    /**
     * Returns the name of this stack.
     */
    String getName();

    /**
     * @return The maximum allowed number of threads being used simultaneously at any one time.
     */
    int getMaxThreads();

    /**
     * @return True if the transport is enabled.
     */
    Boolean isEnabled();

    /**
     *
     * @return True if the transport should log its activity.
     */
    Boolean isLoggingEnabled();

    /**
     * @return connect timeout in ms
     */
    Integer getConnectTimeout();

    /**
     * @return read timeout in ms
     */
    Integer getReadTimeout();

    /**
     * @return write timeout in ms
     */
    Integer getWriteTimeout();

    /**
     * @return max queue size
     */
    Integer getQueueSize();

    /**
     * The facilities below are handed out as they are; the transport does not own them.
     */
    AlarmFacility getAlarmFacility();

    TracerAccessor getTracerFactory();

    SipStatsManager getStatsManager();
}

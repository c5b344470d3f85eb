package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.stats.SipStatsManager;

import java.util.List;

import javax.sip.SipListener;
import javax.slee.facilities.AlarmFacility;

/**
 * The RA configuration as the stack and its provider read it. The provider facade reads the same
 * object as ConnectionInfo.
 */
public interface ProviderConfig extends ConnectionInfo {

    /** The RA entity name. */
    String getEntityName();

    /** IPAddress: the bind address, a CIDR block, or AUTO. */
    String getIpAddress();

    /** VirtualAddresses, or null when there are none. */
    String[] getVirtualAddressArray();

    /** ViaSentByAddress, or null. */
    String getViaSentByAddress();

    /** UseVirtualAddressInURIs. */
    boolean isUseVirtualAddresses();

    int getNodeId();

    /** Port (UDP and TCP). */
    int getLocalPort();

    /** SecurePort (TLS). */
    int getSecurePort();

    boolean isUdpEnabled();

    boolean isTcpEnabled();

    /** TLS is among the Transports. */
    boolean isTlsSupported();

    /** UDP is among the Transports, as SipConfiguration.USE_TRANSPORT_FLAG reads them. */
    boolean isUdpListed();

    Boolean getOptionalFlag();

    Boolean getAutomatic100TryingSupport();

    Integer getMaxContentLength();

    String getKeystore();

    String getKeystoreType();

    String getKeystorePassword();

    String getTruststore();

    String getTruststoreType();

    String getTruststorePassword();

    String getCrlUrl();

    Integer getCrlRefreshTimeout();

    Integer getCrlLoadFailureRetryTimeout();

    Integer getCrlNoCrlLoadFailureRetryTimeout();

    String getClientAuthentication();

    List<String> getEnabledCipherSuites();

    Integer getWorkerPoolSize();

    Integer getWorkerQueueSize();

    Integer getTcpIoThreads();

    AlarmFacility getAlarmFacility();

    TracerAccessor getTracerFactory();

    SipStatsManager getStatsManager();

    /** The listener of the provider's events; null for none. */
    SipListener getSipListener();

}

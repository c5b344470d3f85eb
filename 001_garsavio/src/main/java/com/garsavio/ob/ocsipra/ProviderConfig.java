package com.garsavio.ob.ocsipra;

import com.garsavio.slee.resources.sip.stats.SipStatsManager;

import java.util.List;

import javax.sip.SipListener;
import javax.slee.facilities.AlarmFacility;

/**
 * The RA configuration as the stack and its provider read it. Several getters carry a property
 * other than their name says; the property is named on each. The provider facade reads the same
 * object as ConnectionInfo, whose getters are mapped here.
 */
public interface ProviderConfig extends ConnectionInfo {

    /** The RA entity name. */
    String getEntityName();

    /** IPAddress: the bind address, a CIDR block, or AUTO. */
    String getStackName();

    /** VirtualAddresses, or null when there are none. */
    String[] getVirtualAddressArray();

    /** ViaSentByAddress, or null. */
    String getLocalDomain();

    /** UseVirtualAddressInURIs. */
    boolean isUseVirtualAddresses();

    int getNodeId();

    /** Port (UDP and TCP). */
    int getLocalPort();

    /** SecurePort (TLS). */
    int getRemotePort();

    boolean isUdpEnabled();

    boolean isTcpEnabled();

    /** TLS is among the Transports. */
    boolean isTlsSupported();

    /** UDP is among the Transports. */
    boolean isTlsEnabled();

    Boolean getOptionalFlag();

    /** Automatic100TryingSupport. */
    Boolean getAutomaticOptionsFlag();

    /** MaxContentLength. */
    Integer getMaxConnections();

    /** Keystore. */
    String getOutboundInterface();

    /** KeystoreType. */
    String getRealm();

    /** KeystorePassword. */
    String getPassword();

    /** Truststore. */
    String getDomain();

    /** TruststoreType. */
    String getUserName();

    /** TruststorePassword. */
    String getProxyHost();

    /** CRLURL. */
    String getProxyUser();

    /** CRLRefreshTimeout. */
    Integer getSendTimeout();

    /** CRLLoadFailureRetryTimeout. */
    Integer getConnectTimeout();

    /** CRLNoCRLLoadFailureRetryTimeout. */
    Integer getReceiveTimeout();

    /** ClientAuthentication. */
    String getServerName();

    /** EnabledCipherSuites. */
    List<String> getAllowedHosts();

    /** WorkerPoolSize. */
    Integer getPortLow();

    /** WorkerQueueSize. */
    Integer getPortHigh();

    /** TCPIOThreads. */
    Integer getPortDefault();

    AlarmFacility getAlarmFacility();

    TracerFactory2 getTracerFactory();

    SipStatsManager getStatsManager();

    /** The listener of the provider's events; null for none. */
    SipListener getSipListener();

    // ConnectionInfo, as the provider facade reads it

    default String getTransportName() {
        return getEntityName();
    }

    default String getLocalAddress() {
        return getStackName();
    }

    default String[] getAliases() {
        return getVirtualAddressArray();
    }

    default String getPeerAddress() {
        return getLocalDomain();
    }

    default boolean isSecure() {
        return isUseVirtualAddresses();
    }

    default boolean isStreamBased() {
        return isTcpEnabled();
    }

    default boolean isAuthenticated() {
        return isTlsSupported();
    }

    default boolean isEncrypted() {
        return isUdpEnabled();
    }
}

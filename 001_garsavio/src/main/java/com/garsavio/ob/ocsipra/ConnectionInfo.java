package com.garsavio.ob.ocsipra;

/**
 * The part of the RA configuration that the provider facade reads: addresses, ports and
 * transports. ProviderConfig extends it.
 */
public interface ConnectionInfo
{

    /**
     * The RA entity name.
     */
    String getEntityName();

    /**
     * IPAddress: the bind address, a CIDR block, or AUTO.
     */
    String getIpAddress();

    /**
     * VirtualAddresses, or null when there are none.
     */
    String[] getVirtualAddressArray();

    /**
     * ViaSentByAddress, or null.
     */
    String getViaSentByAddress();

    /**
     * UseVirtualAddressInURIs.
     */
    boolean isUseVirtualAddresses();

    /**
     * Port (UDP and TCP).
     */
    int getLocalPort();

    /**
     * SecurePort (TLS).
     */
    int getSecurePort();

    /**
     * UDP is among the Transports, as SipConfiguration.USE_TRANSPORT_FLAG reads them.
     */
    boolean isUdpListed();

    /**
     * TCP is among the Transports.
     */
    boolean isTcpEnabled();

    /**
     * TLS is among the Transports.
     */
    boolean isTlsSupported();

    /**
     * UDP is among the Transports.
     */
    boolean isUdpEnabled();

}

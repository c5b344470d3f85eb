package com.garsavio.ob.ocsipra;

/**
 * Provides access to low-level information about a connection.
 */
public interface ConnectionInfo
{

    /**
     * Gets the transport associated with this connection.
     *
     * @return String containing the transport name.
     */
    String getTransportName();

    /**
     * The IP address of this end of the connection.
     *
     * @return String in the JVM textual IP format
     */
    String getLocalAddress();

    /**
     * Gets the aliases associated with a connection.
     *
     * @return An array of Strings that identify the connection with which this endpoint communicates.
     */
    String[] getAliases();

    /**
     * The IP address of the remote end of the connection.
     *
     * @return String in the JVM textual IP format
     */
    String getPeerAddress();

    /**
     * Indicates whether a connection is established using a secure protocol or not.
     *
     * @return true if the connection is established using a secure protocol otherwise false.
     */
    boolean isSecure();

    /**
     * The port of this side of the connection.
     *
     * @return port number.
     */
    int getLocalPort();

    /**
     * The port of the remote side of the connection.
     *
     * @return port number.
     */
    int getRemotePort();

    /**
     * Indicates a connection is initiated over TLS or not.
     *
     * @return true if the connection is initiated over TLS otherwise false.
     */
    boolean isTlsEnabled();

    /**
     * Indicates whether a connection is stream-based or not.
     *
     * @return true if the connection is stream based; otherwise false.
     */
    boolean isStreamBased();

    /**
     * Returns true if the connection is an authenticated connection and false otherwise.
     *
     * @return Returns true if the connection is an authenticated connection and false otherwise.
     */
    boolean isAuthenticated();

    /**
     * Returns true if the connection is an encrypted connection and false otherwise.
     *
     * @return Returns true if the connection is an encrypted connection and false otherwise.
     */
    boolean isEncrypted();

}

package com.garsavio.ob.ocsipra;

/**
 * A host and an optional port, as in a Via sent-by or a configured address. A port of -1 means
 * none was given.
 */
public final class HostPort {
    private final String host;
    private final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}

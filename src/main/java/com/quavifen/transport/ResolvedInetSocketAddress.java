/*
 * Immutable holder of a host name, the ip it resolved to and a port, each set once by the
 * constructor.
 */
package com.quavifen.transport;

/**
 * A socket address whose host name has been resolved to an ip.
 */
public class ResolvedInetSocketAddress {

    private final String hostName;
    private final String ip;
    private final int port;

    public ResolvedInetSocketAddress(String hostName, String ip, int port) {
        this.hostName = hostName;
        this.ip = ip;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // Joins the three fields as host/ip:port; a null host or ip prints as "null".
        return hostName + "/" + ip + ":" + port;
    }
}

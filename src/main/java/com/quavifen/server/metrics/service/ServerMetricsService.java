package com.quavifen.server.metrics.service;

/**
 * The service through which the flow engine records server metrics.
 */
public class ServerMetricsService {

    private final ServerMetrics current = new ServerMetrics();

    public ServerMetrics getCurrent() {
        return current;
    }
}

package com.quavifen.server.metrics;

/**
 * An execution (a policy step) with a name and a type, whose latency is recorded per policy.
 */
public interface NamedExecution {

    String getName();

    String getType();
}

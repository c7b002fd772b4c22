package com.quavifen.server.metrics.identifiers;

/**
 * Identifies a latency timer: the policy latency of one policy type.
 */
public final class LatencyTimerIdentifier {

    private final String type;

    private LatencyTimerIdentifier(String type) {
        this.type = type;
    }

    public static LatencyTimerIdentifier policyLatencyTimer(String type) {
        return new LatencyTimerIdentifier(type);
    }

    public String getType() {
        return type;
    }
}

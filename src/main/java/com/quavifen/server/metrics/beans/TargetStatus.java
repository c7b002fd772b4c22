package com.quavifen.server.metrics.beans;

/**
 * The outcome of one call to a target: the target and the status code it answered with.
 */
public class TargetStatus {

    private final String target;
    private final int statusCode;

    public TargetStatus(String target, int statusCode) {
        this.target = target;
        this.statusCode = statusCode;
    }

    public String getTarget() {
        return target;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

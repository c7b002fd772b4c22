package com.quavifen.server.metrics.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * The target calls of one message, in the order they were added.
 */
public class TargetStatistics {

    private final List<TargetStatus> statuses = new ArrayList<>();

    public synchronized void add(TargetStatus status) {
        statuses.add(status);
    }

    public synchronized List<TargetStatus> getStatuses() {
        return new ArrayList<>(statuses);
    }
}

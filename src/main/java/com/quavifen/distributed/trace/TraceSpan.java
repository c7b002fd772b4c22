/*
 * Holds the identity, sampling decision, attributes and timing of one trace span. The constructor
 * and end() are package-private, so only code in this package can create or close a span. The
 * start time is taken at construction and the end time when end() runs, and attributes may be
 * added at any point in between.
 */
package com.quavifen.distributed.trace;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * A span of a distributed trace. Spans are created and ended by the DistributedTraceService.
 */
public class TraceSpan {

    private final String traceId;
    private final String spanId;
    private final String parentSpanId;
    private final String name;
    private final boolean sampled;
    /**
     * Guarded by the synchronized methods below, so attributes can be added and read from
     * different threads.
     */
    private final Map<String, String> attributes = new HashMap<>();
    private final Instant startTime = Instant.now();
    /**
     * Volatile, so a thread reading the span sees the end time once another thread has called
     * end().
     */
    private volatile Instant endTime;

    TraceSpan(String traceId, String spanId, String parentSpanId, String name, boolean sampled) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.parentSpanId = parentSpanId;
        this.name = name;
        this.sampled = sampled;
    }

    public synchronized void addAttributesToSpan(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public synchronized Map<String, String> getAttributes() {
        // Returns a copy, so the caller can iterate it while other threads keep adding attributes.
        return new HashMap<>(attributes);
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    // null for a root span without a remote parent
    public String getParentSpanId() {
        return parentSpanId;
    }

    public String getName() {
        return name;
    }

    public boolean isSampled() {
        return sampled;
    }

    public Instant getStartTime() {
        return startTime;
    }

    // null until the span is ended
    public Instant getEndTime() {
        return endTime;
    }

    void end() {
        endTime = Instant.now();
    }
}

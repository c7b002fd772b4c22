package com.quavifen.distributed.trace;

import io.grpc.Metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

/**
 * Creates the spans of distributed traces (B3 propagation). The exporter is an outside server, so
 * the ended sampled spans are kept here, where a caller can read them.
 */
public class DistributedTraceService {

    static final String TRACE_ID_HEADER = "X-B3-TraceId";
    static final String SPAN_ID_HEADER = "X-B3-SpanId";
    static final String PARENT_SPAN_ID_HEADER = "X-B3-ParentSpanId";
    static final String SAMPLED_HEADER = "X-B3-Sampled";

    private static final Metadata.Key<String> TRACE_ID_KEY = Metadata.Key.of(TRACE_ID_HEADER, Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> SPAN_ID_KEY = Metadata.Key.of(SPAN_ID_HEADER, Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> SAMPLED_KEY = Metadata.Key.of(SAMPLED_HEADER, Metadata.ASCII_STRING_MARSHALLER);

    private final boolean distributedTracingEnabled;
    private final boolean cloudTraceExporter;
    private final Map<String, Sampler> samplers = new ConcurrentHashMap<>();
    private final List<TraceSpan> endedSpans = new ArrayList<>();

    public DistributedTraceService(boolean distributedTracingEnabled, boolean cloudTraceExporter) {
        this.distributedTracingEnabled = distributedTracingEnabled;
        this.cloudTraceExporter = cloudTraceExporter;
    }

    public boolean isDistributedTracingEnabled() {
        return distributedTracingEnabled;
    }

    public boolean isCloudTraceExporter() {
        return cloudTraceExporter;
    }

    public void setSamplerForApiProxy(String proxyName, Sampler sampler) {
        samplers.put(proxyName, sampler);
    }

    // null when no sampler is set for the proxy
    public Sampler getSamplerForApiProxy(String proxyName) {
        return samplers.get(proxyName);
    }

    /** A root span whose parent is the remote span in the B3 headers, sampled by the given rate. */
    public TraceSpan createSpanWithRemoteParent(String name, Metadata b3Headers, double samplingRate) {
        String sampled = b3Headers.get(SAMPLED_KEY);
        return newRemoteChild(name, b3Headers, sampled != null ? isSampledValue(sampled) : sample(samplingRate));
    }

    /** A root span whose parent is the remote span in the B3 headers, always sampled. */
    public TraceSpan createSpanWithRemoteParent(String name, Metadata b3Headers) {
        return newRemoteChild(name, b3Headers, true);
    }

    /** A child of the parent (a new trace when there is none), sampled when the parent is, else by the rate. */
    public TraceSpan createSpanWithParent(String name, TraceSpan parent, double samplingRate) {
        return newChild(name, parent, (parent != null && parent.isSampled()) || sample(samplingRate));
    }

    /** A child of the parent, with the parent's sampling decision. */
    public TraceSpan createSpanWithParent(String name, TraceSpan parent) {
        return newChild(name, parent, parent != null && parent.isSampled());
    }

    public TraceSpan createAlwaysSamplerSpanWithParent(String name, TraceSpan parent) {
        return newChild(name, parent, true);
    }

    /** Ends the span; a sampled span is kept for export. A span already ended stays as it was. */
    public void endSpan(TraceSpan span) {
        synchronized (span) {
            if (span.getEndTime() != null) {
                return;
            }
            span.end();
        }
        if (span.isSampled()) {
            synchronized (endedSpans) {
                endedSpans.add(span);
            }
        }
    }

    /** The sampled spans ended so far, in the order they ended. */
    public List<TraceSpan> getEndedSpans() {
        synchronized (endedSpans) {
            return new ArrayList<>(endedSpans);
        }
    }

    public void addTraceInformationToOutboundRequestHeader(TraceSpan span, BiConsumer<String, String> headers) {
        headers.accept(TRACE_ID_HEADER, span.getTraceId());
        headers.accept(SPAN_ID_HEADER, span.getSpanId());
        if (span.getParentSpanId() != null) {
            headers.accept(PARENT_SPAN_ID_HEADER, span.getParentSpanId());
        }
        headers.accept(SAMPLED_HEADER, span.isSampled() ? "1" : "0");
    }

    private TraceSpan newRemoteChild(String name, Metadata b3Headers, boolean sampled) {
        String traceId = b3Headers.get(TRACE_ID_KEY);
        return new TraceSpan(traceId != null ? traceId : newId(2), newId(1), b3Headers.get(SPAN_ID_KEY), name, sampled);
    }

    private TraceSpan newChild(String name, TraceSpan parent, boolean sampled) {
        if (parent == null) {
            return new TraceSpan(newId(2), newId(1), null, name, sampled);
        }
        return new TraceSpan(parent.getTraceId(), newId(1), parent.getSpanId(), name, sampled);
    }

    // B3: "1" (or "true", or "d" for debug) means sampled
    private static boolean isSampledValue(String value) {
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("d");
    }

    private static boolean sample(double rate) {
        return ThreadLocalRandom.current().nextDouble() < rate;
    }

    // a random id of the given number of 64-bit words, in lower-case hex (trace ids 2, span ids 1)
    private static String newId(int words) {
        StringBuilder id = new StringBuilder(16 * words);
        for (int i = 0; i < words; i++) {
            id.append(String.format("%016x", ThreadLocalRandom.current().nextLong()));
        }
        return id.toString();
    }
}

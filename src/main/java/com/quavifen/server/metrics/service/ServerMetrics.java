/*
 * Keeps in-memory counters keyed by a metric name plus a label map. Each recording adds one to the
 * count and its value to the total of that exact series. getCount and getTotal sum every series of
 * the metric whose labels contain the query's labels. Application tags are merged into the labels
 * when an application is given, and the two latency methods pass none.
 */
package com.quavifen.server.metrics.service;

import com.quavifen.server.metrics.identifiers.ApplicationIdentifier;
import com.quavifen.server.metrics.identifiers.LatencyTimerIdentifier;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Server metrics kept in memory: per metric and label set, how many times it was recorded and the
 * sum of the recorded values (latencies in nanoseconds, or execution times).
 */
public class ServerMetrics {

    public static final String FAULTS = "faults";
    public static final String FLOW_HOOKS = "flow_hooks";
    public static final String SHARED_FLOWS = "shared_flows";
    public static final String POLICY_LATENCY = "policy_latency";
    public static final String LATENCY = "latency";

    /**
     * A record, so two series with an equal metric and equal label maps are the same key.
     */
    private record Series(String metric, Map<String, String> labels) {
    }

    private static final class Counter {
        /**
         * LongAdder lets threads add to one series without locking.
         */
        final LongAdder count = new LongAdder();
        final LongAdder total = new LongAdder();
    }

    private final Map<Series, Counter> counters = new ConcurrentHashMap<>();

    public void recordFault(ApplicationIdentifier application, boolean apigeeFault, boolean targetError, boolean policyError) {
        Map<String, String> labels = new HashMap<>();
        labels.put("apigee_fault", String.valueOf(apigeeFault));
        labels.put("target_error", String.valueOf(targetError));
        labels.put("policy_error", String.valueOf(policyError));
        // Faults are recorded with value 0, so their total stays 0 and only the count carries
        // information.
        record(FAULTS, application, labels, 0);
    }

    public void flowHookComplete(ApplicationIdentifier application, Map<String, String> labels, long executionTime) {
        record(FLOW_HOOKS, application, labels, executionTime);
    }

    public void sharedFlowComplete(ApplicationIdentifier application, Map<String, String> labels, long executionTime) {
        record(SHARED_FLOWS, application, labels, executionTime);
    }

    public void addPolicyLatencyCounter(LatencyTimerIdentifier timer, Map<String, String> labels, long nanos) {
        Map<String, String> all = new HashMap<>(labels);
        // The timer's type overwrites any "type" label the caller passed.
        all.put("type", timer.getType());
        record(POLICY_LATENCY, null, all, nanos);
    }

    public void addLatencyCounter(LatencyTimerIdentifier timer, long nanos) {
        Map<String, String> labels = new HashMap<>();
        labels.put("type", timer.getType());
        record(LATENCY, null, labels, nanos);
    }

    /** How many times the metric was recorded with (at least) the given labels. */
    public long getCount(String metric, Map<String, String> labels) {
        return sum(metric, labels, false);
    }

    /** The sum of the values recorded for the metric with (at least) the given labels. */
    public long getTotal(String metric, Map<String, String> labels) {
        return sum(metric, labels, true);
    }

    // the application's tags (organization, environment, proxy, revision) join the labels
    private void record(String metric, ApplicationIdentifier application, Map<String, String> labels, long value) {
        Map<String, String> all = new HashMap<>(labels);
        if (application != null) {
            for (String tag : new String[] {ApplicationIdentifier.ORGANIZATION, ApplicationIdentifier.ENVIRONMENT,
                    ApplicationIdentifier.PROXY, ApplicationIdentifier.REVISION}) {
                // putIfAbsent keeps a caller's label of the same name over the application's tag,
                // e.g. a proxy label already in labels wins.
                all.putIfAbsent(tag, application.getTag(tag));
            }
        }
        // Label maps that differ in any entry make separate series; e.g. recording twice with
        // {type=A} and once with {type=B} gives counts 2 and 1.
        Counter counter = counters.computeIfAbsent(new Series(metric, all), s -> new Counter());
        counter.count.increment();
        counter.total.add(value);
    }

    private long sum(String metric, Map<String, String> labels, boolean total) {
        long sum = 0;
        for (Map.Entry<Series, Counter> e : counters.entrySet()) {
            Series series = e.getKey();
            // Subset match: getCount("latency", {}) sums every latency series, while {type=A} sums
            // only those with that label, here 2.
            if (series.metric().equals(metric) && series.labels().entrySet().containsAll(labels.entrySet())) {
                sum += total ? e.getValue().total.sum() : e.getValue().count.sum();
            }
        }
        return sum;
    }
}

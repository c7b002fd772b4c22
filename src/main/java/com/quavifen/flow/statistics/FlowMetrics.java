/*
 * Records timings for one message flow, both per lifecycle state and per executed step. State
 * changes stamp wall-clock milliseconds into a start/end pair for each state name, and the field
 * current tracks which state the next change closes. Steps add nanosecond durations to a running
 * total per state and flow, and each execution is also kept under its own numbered key. Dotted
 * names passed to getStats select either a state timestamp or a step duration. A step whose length
 * is unknown up front is opened with onPendingStep and recorded by completePendingStep.
 */
package com.quavifen.flow.statistics;

import com.quavifen.flow.FlowState;
import com.quavifen.flow.VarNameCache;
import com.quavifen.hybrid.common.ServiceDependent;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.message.flow.stats.MessageExecutionStats;
import com.quavifen.message.flow.stats.MessageFlowStatsService;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static com.quavifen.flow.FlowState.REQ_START;
import static com.quavifen.util.StringUtils.countMatches;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

public class FlowMetrics extends ServiceDependent {

    private final static Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");
    public static final String START_TIME = "starttimestamp";
    public static final String END_TIME = "endtimestamp";
    public static final String DURATION = "duration";
    /**
     * The char form is used with indexOf and key building; the string form is passed to
     * countMatches.
     */
    public static final char seperatorChar = '.';
    public static final String seperator = ".";
    /**
     * Keys starting with "policy." hold one entry per step execution, and orderSteps reads only
     * these.
     */
    public static final String POLICY_PREFIX = "policy" + seperatorChar;


    /**
     * Keys take three shapes: "STATE.flow" for a running flow total, and "policy.step.n" and
     * "STATE.flow.step.n", which share one Statistics object for a single step execution.
     */
    private final ConcurrentHashMap<String, Statistics> flowStats = new ConcurrentHashMap<>();
    /**
     * Counts executions per step name, so a repeated step gets distinct suffixes, e.g. "auth.0"
     * then "auth.1".
     */
    private final ConcurrentHashMap<String, AtomicInteger> stepIndex = new ConcurrentHashMap<>();


    /**
     * Punctuation for the JSON-like text built by getTopNStepsInLatencyOrder.
     */
    private static final char start = '{';
    private static final char sep = ',';
    private static final char end = '}';
    private static final char delimiter = ':';
    private static final char quotes = '"';


    /**
     * The state whose end timestamp the next changeState writes.
     */
    private FlowState current;
    /**
     * At most one step is pending at a time; a new onPendingStep replaces it, and onStep clears
     * it.
     */
    private volatile PendingStep pendingStep;

    private MessageExecutionStats messageExecutionStats;


    private static class PendingStep {
        FlowState flowState;
        String flowName;
        String stepName;
        String stepType;
        Stopwatch stopWatch;
    }

    /**
     * Millisecond start and end for one state; -1 means the stamp has not been taken yet.
     */
    private static class FlowTimeStamps {
        String flowName;
        long start = -1;
        long end = -1;


        public FlowTimeStamps(String flowName) {
            this.flowName = flowName;
        }

        void start(long s) {
            start = s;
        }

        void end(long e) {
            end = e;

        }
    }


    /**
     * Keyed by the state's name().
     */
    private final Map<String, FlowTimeStamps> flowTimeStamp = new ConcurrentHashMap<>();


    /**
     * REQ_START is opened as soon as the object is built, so the first state change has an entry
     * to close.
     */
    public FlowMetrics(ServiceLocator serviceLocator) {
        super(serviceLocator);
        this.current = REQ_START;
        flowTimeStamp.computeIfAbsent(REQ_START.name(), FlowTimeStamps::new).start(System.currentTimeMillis());
        buildMessageExecutionStats();
    }

    /**
     * If the caller's fromState is not the current state, the code first moves into fromState so
     * that it gets stamped. Example: current is REQ_START and onStateChange(A, B) is called, so
     * REQ_START ends and A starts at t, then A ends and B starts at about t.
     */
    public void onStateChange(FlowState fromState, FlowState toState) {
        if (!current.equals(fromState)) {
            changeState(fromState);
        }
        changeState(toState);
    }

    /**
     * Clearing pendingStep first means a later completePendingStep cannot record the same step
     * twice. The duration, in nanoseconds, is added to the flow total and stored as its own step
     * entry.
     */
    public void onStep(FlowState flowState, String flowName, String stepName, String stepType, long duration) {
        pendingStep = null;
        if (!current.equals(flowState)) {
            changeState(flowState);
        }
        final Statistics flow = getFlowStatistics(flowName, flowState);
        flow.addDuration(duration);
        addStepStatistics(stepName, stepType, flowName, flowState, duration);
    }

    public void onPendingStep(FlowState flowState, String flowName, String stepName, String stepType, long startTime) {
        PendingStep pendingStep = new PendingStep();
        pendingStep.flowName = flowName;
        pendingStep.flowState = flowState;
        // Timing starts at this call; the stopwatch is read when completePendingStep runs.
        pendingStep.stopWatch = Stopwatch.createStarted();
        pendingStep.stepName = stepName;
        pendingStep.stepType = stepType;
        this.pendingStep = pendingStep;
    }

    /**
     * Calling this again does nothing, because onStep has set pendingStep to null.
     */
    public void completePendingStep() {
        if (pendingStep != null) {
            long durationInNanos = pendingStep.stopWatch.elapsed(NANOSECONDS);
            onStep(pendingStep.flowState, pendingStep.flowName, pendingStep.stepName, pendingStep.stepType, durationInNanos);
        }
    }

    /**
     * computeIfAbsent creates the entry, so the get on the next line finds it. If the state has
     * not ended (end is -1) or the end is not after the start, the result is 0 milliseconds.
     */
    public long getDuration(FlowState state) {
        String flowName = state.name();
        long start = flowTimeStamp.computeIfAbsent(flowName, FlowTimeStamps::new).start;
        long end = flowTimeStamp.get(flowName).end;
        if (end <= start) {
            return 0L;
        }
        return end - start;
    }


    /**
     * Example output with size 2: {"auth.0":12,"log.0":3}. Entries are listed longest first, and
     * nanoseconds are truncated to milliseconds. A size of zero or less yields "{}".
     */
    public String getTopNStepsInLatencyOrder(int size) {
        if (flowStats.isEmpty()) {
            return "{}";
        }
        final ArrayList<Statistics> steps = orderSteps();
        final int limit = Math.min(size, steps.size());
        final StringBuilder out = new StringBuilder(80);
        out.append(start);
        for (int i = 0; i < limit; i++) {
            final Statistics step = steps.get(i);
            out.append(quotes).append(step.getIdentifier()).append(quotes).append(delimiter).append(NANOSECONDS.toMillis(step.getDuration()));
            // Commas go only between entries, never after the last one.
            if (i < limit - 1) {
                out.append(sep);
            }
        }
        out.append(end);

        return out.toString();
    }

    public String getStepsInExecutionOrder() {
        // Null when no stats service was found or building it failed.
        return messageExecutionStats == null ? null : messageExecutionStats.toJson();
    }

    /**
     * On failure the error is logged and messageExecutionStats stays null, so addStepStatistics
     * skips it.
     */
    private void buildMessageExecutionStats() {
        try {
            MessageFlowStatsService messageFlowStatsService = getService(MessageFlowStatsService.class);
            if (messageFlowStatsService != null) {
                messageExecutionStats = messageFlowStatsService.getMessageExecutionStats();
            }
        } catch (Exception e) {
            logger.error("Unable to create MessageExecutionStats : %s", e.getMessage());
        }
    }

    /**
     * Handles names with exactly one dot, e.g. "REQ_START.duration": the part before the dot is
     * taken as the state and the part after it as the attribute.
     */
    private long getSimpleStats(String fullName) {
        final String flow = VarNameCache.sliceBeforeFirstDot(fullName);
        final String name = VarNameCache.sliceAfterFirstDot(fullName);
        return getFlowStateStatistics(flow, name);
    }

    /**
     * Returns -1 when the name has no dot. Otherwise the last segment is the attribute and
     * everything before it is looked up in flowStats. Example: "policy.auth.duration" finds no
     * "policy.auth" entry, falls back to "policy.auth.0", and returns that first run's duration in
     * milliseconds.
     */
    public long getStats(String name) {
        long time = -1;
        int lastDot = name.lastIndexOf(seperatorChar);
        if (lastDot == -1) {
            // There is no separator in the name
            return -1;
        }
        int firstDot = name.indexOf(seperatorChar);
        if (firstDot == lastDot) {
            return getSimpleStats(name);
        }
        String flow = name.substring(0, lastDot);
        name = name.substring(lastDot + 1);
        final int count = countMatches(flow, seperator);
        if (count == 0) {
            time = getFlowStateStatistics(flow, name);
            return time;
        }
        Statistics stat = flowStats.get(flow);
        if (stat == null) {
            // A step name given without an index resolves to its first execution.
            flow = getStepIndex(flow, 0);
            stat = flowStats.get(flow);
        }
        if (stat != null) {
            switch (name) {
                case START_TIME:
                case END_TIME:
                    // Step entries hold only durations, so timestamp queries on them give -1.
                    time = -1;
                    break;
                case DURATION:
                    time = stat.getDuration();
                    // A stored -1 stays -1 and is not converted to milliseconds.
                    time = time == -1 ? -1 : NANOSECONDS.toMillis(time);
                    break;
                default:
                    break;
            }
        }
        return time;
    }

    /**
     * Answers from wall-clock stamps in milliseconds, unlike step entries, which hold nanoseconds.
     */
    private long getFlowStateStatistics(String flowName, String name) {
        if (!flowTimeStamp.containsKey(flowName)) {
            // There is no slot for that in the hash, we have not seen our state change to that
            // flow, so the given "type" doesn't exist, we will be ASSERTIVE on that and return
            // -1, our interface supports that
            return -1;
        }

        final long start = flowTimeStamp.get(flowName).start;
        long end = flowTimeStamp.get(flowName).end;
        if (end == -1) {
            // We have not switched to the next stage yet, so the end timestamp is taken
            // as the start and the duration is 0
            end = start;
        }

        switch (name) {
            case START_TIME:
                return start;
            case END_TIME:
                return end;
            case DURATION:
                return (end - start);
            // Unknown attribute names give -1, the same as an unknown state.
            default: {
                return -1;
            }
        }
    }

    /**
     * Both stamps are written only if still -1, so re-entering a state keeps its first start and
     * first end. Example: A entered at 100, left at 150, re-entered at 200 and left at 260 still
     * reports 100 to 150. Both stamps share one timestamp, so consecutive states meet with no gap.
     */
    private void changeState(FlowState toState) {
        final String flowName = toState.name();
        if (flowName != null) {
            final FlowTimeStamps toStats = flowTimeStamp.computeIfAbsent(flowName, FlowTimeStamps::new);
            final long timestamp = System.currentTimeMillis();
            if (toStats.start == -1) {
                toStats.start(timestamp);
            }
            final FlowTimeStamps fromStats = flowTimeStamp.computeIfAbsent(current.name(), FlowTimeStamps::new);
            if (fromStats.end == -1) {
                fromStats.end(timestamp);
            }
        }
        // current moves to toState even when no stamp changed.
        current = toState;
    }

    private Statistics getFlowStatistics(String flow, FlowState flowState) {
        // E.g. state PROXY_REQ with flow "main" gives key "PROXY_REQ.main", which gathers every
        // step's duration through addDuration.
        flow = flowState.name() + seperatorChar + flow;
        return flowStats.computeIfAbsent(flow, Statistics::new);
    }

    /**
     * Each execution gets a new Statistics object registered under two keys, so both keys report
     * the same duration. The external stats receive the raw step name, not the indexed one.
     */
    private void addStepStatistics(String name, String type, String flow, FlowState flowState, long duration) {
        final String step = addStep(name);
        final Statistics current = new Statistics(step);
        flowStats.put(POLICY_PREFIX + step, current);
        flowStats.put(flowState.name() + seperatorChar + flow + seperatorChar + step, current);
        current.setDuration(duration);
        if (messageExecutionStats != null) {
            messageExecutionStats.addStep(name, type, flowState.name(), duration);
        }
    }

    private String addStep(String step) {
        AtomicInteger count = new AtomicInteger(0);
        // putIfAbsent keeps a single counter even when two threads register the same step at once.
        AtomicInteger existing = stepIndex.putIfAbsent(step, count);
        if (existing != null) {
            count = existing;
        }
        // The first execution gets 0, so "auth" becomes "auth.0", then "auth.1".
        int index = count.getAndIncrement();
        return getStepIndex(step, index);
    }


    private String getStepIndex(String identifier, int index) {
        return identifier + seperatorChar + index;
    }


    /**
     * Only "policy." keys are taken, so each execution appears once rather than also under its
     * "STATE.flow.step.n" key. The reverse order puts the longest durations first.
     */
    private ArrayList<Statistics> orderSteps() {
        final ArrayList<Statistics> list = new ArrayList<>();
        for (Map.Entry<String, Statistics> current : flowStats.entrySet()) {
            if (current.getKey().startsWith(POLICY_PREFIX)) {
                list.add(current.getValue());
            }
        }
        list.sort(Collections.reverseOrder());
        return list;
    }


}

/*
 * Checks FlowMetrics timings. The first test runs a flow in which a CurrentStep names each
 * following step before it runs, then reads state and step times back as execution.metrics
 * variables, as JSON summaries and as server metrics. The second feeds state changes and step
 * durations straight into FlowMetrics and checks getStats for each name form, with -1 for anything
 * not seen.
 */
package com.quavifen.flow.statistics;

import com.quavifen.flow.FlowFixture;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.execution.spi.StrategySelector;
import com.quavifen.flow.execution.steps.AnalyticsStepExecutionFlowInfo;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.server.metrics.service.ServerMetrics;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FlowMetricsTest {

    /** What a host's step runner does before a named step runs: names the current step (an un-named sync step). */
    static class CurrentStep implements Execution, StrategySelector {
        final FlowState state;
        final String flow;
        final String step;

        CurrentStep(FlowState state, String flow, String step) {
            this.state = state;
            this.flow = flow;
            this.step = step;
        }

        @Override
        public ExecutionResult execute(MessageContext mc, ExecutionContext ec) {
            // Each CurrentStep takes at least 5 ms; the flow runs two, so their latency under type
            // CurrentStep adds up to at least 10 ms, the 10_000_000 ns checked at the end of the
            // first test.
            sleep(5);
            ((MessageContextImpl) mc).setReadOnlyCopy("currentstep", new AnalyticsStepExecutionFlowInfo(state, flow, step, "TestStep"));
            return ExecutionResult.SUCCESS;
        }

        @Override
        public boolean isAsync() {
            return false;
        }

        @Override
        public Strategy getStrategy() {
            return Strategy.Sync;
        }

        @Override
        public String toString() {
            // This text is the type label the server LATENCY metric is queried with.
            return "CurrentStep";
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep would shorten the measured times, so it fails the test instead.
            throw new AssertionError(e);
        }
    }

    @Test
    public void stateAndStepTimesReadBackAsFlowVariablesAndJson() throws Exception {
        FlowFixture fixture = new FlowFixture();
        fixture.append(FlowState.REQ_START, null, fixture.gotoState(FlowState.PROXY_REQ_FLOW));
        fixture.append(FlowState.PROXY_REQ_FLOW, null, new CurrentStep(FlowState.PROXY_REQ_FLOW, "PreFlow", "Verify"));
        // PROXY_REQ_FLOW takes the 5 ms CurrentStep plus this 20 ms step, hence at least 25 ms.
        fixture.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("Verify", Strategy.Sync,
                (mc, ec) -> { sleep(20); return ExecutionResult.SUCCESS; }));
        fixture.append(FlowState.PROXY_REQ_FLOW, null, fixture.gotoState(FlowState.TARGET_REQ_FLOW));
        fixture.append(FlowState.TARGET_REQ_FLOW, null, new CurrentStep(FlowState.TARGET_REQ_FLOW, "Lookups", "Lookup"));
        // an async step that pauses the flow and resumes it 40 ms later
        fixture.append(FlowState.TARGET_REQ_FLOW, null, new FlowFixture.Step("Lookup", Strategy.Async, (mc, ec) -> {
            // The flow goes on from this new thread after 40 ms, so TARGET_REQ_FLOW takes 5 + 40,
            // at least 45 ms, and the test must wait on a listener.
            new Thread(() -> { sleep(40); ec.resume(); }).start();
            return ExecutionResult.PAUSE;
        }));
        fixture.append(FlowState.TARGET_REQ_FLOW, null, fixture.gotoState(FlowState.END));

        MessageContextImpl mc = fixture.newMessage("GET", "/orders");
        // Becomes the proxy_name label of the policy latency metric.
        mc.setInternalVariable("internal.variable.apiproxy.name", "orders");
        CountDownLatch done = new CountDownLatch(1);
        // Called when the message finishes, which happens on the resuming thread.
        mc.getMessageFlow().getExecutionContext().addListener((m, e) -> done.countDown());
        mc.getMessageFlow().resume();
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertTrue(metric(mc, "PROXY_REQ_FLOW.duration") >= 25);
        // One timestamp closes a state and opens the next.
        assertEquals(metric(mc, "PROXY_REQ_FLOW.endtimestamp"), metric(mc, "TARGET_REQ_FLOW.starttimestamp"));
        assertTrue(metric(mc, "TARGET_REQ_FLOW.duration") >= 45);
        assertTrue(metric(mc, "policy.Verify.duration") >= 20);
        // policy.<step>.duration reads the step's first run, index 0.
        assertEquals(metric(mc, "policy.Verify.duration"), metric(mc, "PROXY_REQ_FLOW.PreFlow.Verify.0.duration"));
        // the paused async step is timed until the flow resumes
        assertTrue(metric(mc, "TARGET_REQ_FLOW.Lookups.Lookup.0.duration") >= 40);
        // This variable is in nanoseconds: 20 ms is 20_000_000.
        assertTrue((Long) mc.getVariable("apigee.metrics.policy.Verify.timeTaken") >= 20_000_000L);
        FlowMetrics metrics = mc.getMessageFlow().getExecutionContext().getMetrics();
        // Top steps by latency, keyed name.index: Lookup (at least 40 ms) before Verify (at least
        // 20 ms).
        assertTrue(metrics.getTopNStepsInLatencyOrder(5), metrics.getTopNStepsInLatencyOrder(5).matches("\\{\"Lookup\\.0\":\\d+,\"Verify\\.0\":\\d+}"));
        assertTrue(metrics.getStepsInExecutionOrder(), metrics.getStepsInExecutionOrder().matches(
                "\\[\\{\"name\":\"Verify\",\"type\":\"TestStep\",\"flowState\":\"PROXY_REQ_FLOW\",\"duration\":\\d+},"
                + "\\{\"name\":\"Lookup\",\"type\":\"TestStep\",\"flowState\":\"TARGET_REQ_FLOW\",\"duration\":\\d+}]"));
        ServerMetrics serverMetrics = fixture.metricsService.getCurrent();
        assertEquals(1, serverMetrics.getCount(ServerMetrics.POLICY_LATENCY,
                Map.of("policy_name", "Verify", "type", "TestStep", "proxy_name", "orders")));
        // un-named sync steps count their latency too
        assertTrue(serverMetrics.getTotal(ServerMetrics.LATENCY, Map.of("type", "CurrentStep")) >= 10_000_000L);
    }

    private static long metric(MessageContextImpl mc, String name) {
        // The name must exist, since a null cannot unbox to long.
        return mc.<Long>getVariable("execution.metrics." + name);
    }

    @Test
    public void getStatsAnswersEachNameFormAndMinusOneForTheUnseen() {
        // Wall-clock bounds around the calls, since timestamps are milliseconds since the epoch.
        long before = System.currentTimeMillis();
        FlowMetrics metrics = new FlowMetrics(new ServiceLocator());
        // No step has been timed yet, so the summary is an empty JSON object.
        assertEquals("{}", metrics.getTopNStepsInLatencyOrder(3));
        metrics.onStateChange(FlowState.REQ_START, FlowState.PROXY_REQ_FLOW);
        // Durations go in as nanoseconds and read back as whole milliseconds, 3_000_000 ns as 3;
        // the two Verify runs get indexes 0 and 1.
        metrics.onStep(FlowState.PROXY_REQ_FLOW, "PreFlow", "Verify", "T", 3_000_000);
        metrics.onStep(FlowState.PROXY_REQ_FLOW, "PreFlow", "Verify", "T", 5_000_000);
        metrics.onStep(FlowState.TARGET_REQ_FLOW, "Lookups", "Lookup", "T", 7_000_000);
        long after = System.currentTimeMillis();

        // <STATE>.<attribute>: the first state is timed from the start too
        long start = metrics.getStats("REQ_START.starttimestamp");
        long end = metrics.getStats("REQ_START.endtimestamp");
        assertTrue(before <= start && start <= end && end <= after);
        assertEquals(end - start, metrics.getStats("REQ_START.duration"));
        // a state not yet left ends at its start
        assertEquals(metrics.getStats("TARGET_REQ_FLOW.starttimestamp"), metrics.getStats("TARGET_REQ_FLOW.endtimestamp"));
        assertEquals(0, metrics.getStats("TARGET_REQ_FLOW.duration"));
        // steps in ms: the first run without an index, a later one by its index; a flow's total
        assertEquals(3, metrics.getStats("policy.Verify.duration"));
        assertEquals(5, metrics.getStats("policy.Verify.1.duration"));
        // A flow's total sums its steps' runs: 3 + 5 = 8.
        assertEquals(8, metrics.getStats("PROXY_REQ_FLOW.PreFlow.duration"));
        // Top two by latency are Lookup.0 at 7 and Verify.1 at 5; Verify.0 at 3 falls out.
        assertEquals("{\"Lookup.0\":7,\"Verify.1\":5}", metrics.getTopNStepsInLatencyOrder(2));
        // unseen states, steps and runs, and unknown names
        assertEquals(-1, metrics.getStats("ERROR.duration"));
        assertEquals(-1, metrics.getStats("policy.Nope.duration"));
        // Only runs 0 and 1 were recorded, so index 2 is unseen.
        assertEquals(-1, metrics.getStats("policy.Verify.2.duration"));
        // A bare attribute, an attribute a state lacks, and a timestamp asked of a step all give
        // -1 too.
        assertEquals(-1, metrics.getStats("duration"));
        assertEquals(-1, metrics.getStats("PROXY_REQ_FLOW.size"));
        assertEquals(-1, metrics.getStats("policy.Verify.starttimestamp"));
    }
}

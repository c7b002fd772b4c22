/*
 * Tests shared flow calls. A step whose result is a Callout, an InvokeFlow, makes the engine push
 * the call, run the destination tree in the SHARED_FLOW state and, at its Return, pop back to the
 * caller's next step. The tests cover a plain call, unbounded self-calls ending in StackOverFlow,
 * missing or faulting shared flows with continueOnError and in the post-client flow, and the
 * metrics recorded per shared flow and flow hook. Callout's push and pop and each logStep write to
 * the same log, which records each step with the flow's state when it ran.
 */
package com.quavifen.flow;

import com.quavifen.decisiontree.DecisionTree;
import com.quavifen.decisiontree.EvaluationStrategy;
import com.quavifen.flow.FlowFixture.Step;
import com.quavifen.flow.execution.Action;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.util.InvokeFlow;
import com.quavifen.flow.execution.util.RaiseFault;
import com.quavifen.flow.execution.util.Return;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.server.metrics.identifiers.RevisionIdentifier;
import com.quavifen.server.metrics.service.ServerMetrics;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SharedFlowTest {

    private final FlowFixture fx = new FlowFixture();
    private final List<String> log = new ArrayList<>();

    /** What a host's flow callout step returns: a result that calls the shared flow of the tree. */
    class Callout extends ExecutionResult implements InvokeFlow {
        final String name;
        final DecisionTree tree;
        final boolean continueOnError;
        final String hook;

        Callout(String name, DecisionTree tree, boolean continueOnError, String hook) {
            super(true, Action.CONTINUE);
            this.name = name;
            this.tree = tree;
            this.continueOnError = continueOnError;
            this.hook = hook;
        }

        public String getDisplayName() { return name; }
        public String getName() { return name; }
        /**
         * This revision appears as the "revision" metric label checked in the metrics test.
         */
        public String getRevision() { return "3"; }
        /**
         * NO_FLOW_HOOK for plain callouts. A hook name makes the call count under FLOW_HOOKS as
         * well.
         */
        public String getFlowHookName() { return hook; }
        public DecisionTree getDestinationTree() { return tree; }
        public boolean continueOnError() { return continueOnError; }
        public void pushFlow(MessageFlow flow) { log.add("push " + name); }
        public void popFlow(MessageFlow flow) { log.add("pop " + name); }
    }

    private Step callout(String name, DecisionTree tree, boolean continueOnError, Strategy strategy) {
        return new Step("FC-" + name, strategy, (mc, ec) -> new Callout(name, tree, continueOnError, InvokeFlow.NO_FLOW_HOOK));
    }

    private Step logStep(String name) {
        return new Step(name, Strategy.Sync, (mc, ec) -> {
            log.add(name + "@" + ((MessageContextImpl) mc).getMessageFlow().getState());
            return ExecutionResult.SUCCESS;
        });
    }

    /** A shared flow (under the SHARED_FLOW state's tree) running the step, then returning. */
    private static DecisionTree sharedFlow(FlowFixture fx, String name, Object step) {
        // Appended under the SHARED_FLOW tree, so its steps run in that state and log, for
        // example, "inner@SHARED_FLOW".
        DecisionTree tree = new DecisionTree(name, null, null, EvaluationStrategy.ALL);
        fx.root.getTree(FlowState.SHARED_FLOW).appendChildTree(tree);
        FlowFixture.append(tree, null, step);
        // Return ends the shared flow, which pops the call and resumes the caller.
        FlowFixture.append(tree, null, new Return());
        return tree;
    }

    /** REQ_START -> PROXY_REQ_FLOW: the steps, then END; ERROR: "onError" then END. */
    private MessageContextImpl run(Step... steps) {
        fx.append(FlowState.REQ_START, null, fx.gotoState(FlowState.PROXY_REQ_FLOW));
        for (Step step : steps) {
            fx.append(FlowState.PROXY_REQ_FLOW, null, step);
        }
        fx.append(FlowState.PROXY_REQ_FLOW, null, fx.gotoState(FlowState.END));
        // The error flow logs "onError", so a test can see from the log that it ran.
        fx.append(FlowState.ERROR, null, logStep("onError"));
        fx.append(FlowState.ERROR, null, fx.gotoState(FlowState.END));
        MessageContextImpl mc = fx.newMessage("GET", "/orders");
        // Supplies the proxy_name "orders" and proxy_revision "7" labels found in the metrics.
        mc.setIdentifier(new RevisionIdentifier("org", "test", "orders", "7"));
        mc.getMessageFlow().resume();
        return mc;
    }

    @Test
    public void stepCallsSharedFlowThenCallersNextStepRuns() {
        DecisionTree sf = sharedFlow(fx, "Auth", logStep("inner"));
        MessageContextImpl mc = run(callout("Auth", sf, false, Strategy.Sync), logStep("after"));

        assertEquals(List.of("push Auth", "inner@SHARED_FLOW", "pop Auth", "after@PROXY_REQ_FLOW"), log);
        assertEquals(FlowState.END, mc.getMessageFlow().getState());
        assertNull(mc.getExecutionContext().getFaults());
    }

    @Test
    public void overflowAddsStackOverFlowNamingTheChainAndUnwinds() {
        // a shared flow that calls itself, one level deeper each time
        DecisionTree sf = new DecisionTree("Loop", null, null, EvaluationStrategy.ALL);
        fx.root.getTree(FlowState.SHARED_FLOW).appendChildTree(sf);
        // Counter in an array so the lambda can change it. Each run names its callout L1, L2 and
        // so on.
        int[] depth = {0};
        Step self = new Step("FC-Loop", Strategy.Sync,
                (mc, ec) -> new Callout("L" + ++depth[0], sf, false, InvokeFlow.NO_FLOW_HOOK));
        FlowFixture.append(sf, null, self);
        FlowFixture.append(sf, null, new Return());
        // The first "self" runs in PROXY_REQ_FLOW as L1, and each run inside the tree calls the
        // tree again.
        MessageContextImpl mc = run(self, logStep("after"));

        // Ten calls are pushed (L1 to L10) before the next one faults, and the message names that
        // chain. The log holds 10 pushes, 10 pops and "onError", 21 entries, and "after" never
        // runs.
        assertEquals("flow.StackOverFlow: L1->L2->L3->L4->L5->L6->L7->L8->L9->L10", mc.getVariable("error.message"));
        assertEquals("StackOverFlow", mc.getVariable("fault.name"));
        // The error state is the caller's state, PROXY_REQ_FLOW, not SHARED_FLOW.
        assertEquals("PROXY_REQ_FLOW", mc.getVariable("error.state"));
        // the error popped all ten calls, innermost first, then ran the error flow
        assertEquals(21, log.size());
        assertEquals(List.of("push L10", "pop L10", "pop L1", "onError@ERROR"),
                List.of(log.get(9), log.get(10), log.get(19), log.get(20)));
        assertEquals(FlowState.END, mc.getMessageFlow().getState());
    }

    @Test
    public void missingOrFailingSharedFlowFaultsUnlessContinueOnErrorOrPostClientFlow() {
        // A null tree raises SharedFlowNotFound. Nothing is pushed and "after" is skipped, so only
        // "onError" is logged.
        MessageContextImpl mc = run(callout("Gone", null, false, Strategy.Sync), logStep("after"));
        assertEquals(List.of("onError@ERROR"), log);
        assertEquals("flow.SharedFlowNotFound: Gone", mc.getVariable("error.message"));
        assertEquals("SharedFlowNotFound", mc.getVariable("fault.name"));

        log.clear();
        FlowFixture other = new FlowFixture();
        // With continueOnError the missing shared flow is skipped and "after" runs in REQ_START.
        other.append(FlowState.REQ_START, null, callout("Gone", null, true, Strategy.Sync));
        other.append(FlowState.REQ_START, null, logStep("after"));
        // in the post-client flow faults are only logged (a callout there must be MustBeSync), also
        // those of an (async) step in the shared flow
        other.append(FlowState.REQ_START, null, other.gotoState(FlowState.PROXY_POST_RESP_SENT));
        // A missing shared flow in the post-client flow is not faulted, and nothing is pushed
        // because there is no tree.
        other.append(FlowState.PROXY_POST_RESP_SENT, null, callout("Gone", null, false, Strategy.MustBeSync));
        // The shared flow raises a fault. In the post-client flow the call is still pushed and
        // popped, "post" runs, and getFaults stays null.
        DecisionTree failing = sharedFlow(other, "Log", new RaiseFault(FaultTest.QUOTA));
        other.append(FlowState.PROXY_POST_RESP_SENT, null, callout("Log", failing, false, Strategy.MustBeSync));
        other.append(FlowState.PROXY_POST_RESP_SENT, null, logStep("post"));
        MessageContextImpl mc2 = other.newMessage("GET", "/orders");
        mc2.getMessageFlow().resume();
        assertEquals(List.of("after@REQ_START", "push Log", "pop Log", "post@PROXY_POST_RESP_SENT"), log);
        assertNull(mc2.getExecutionContext().getFaults());
    }

    @Test
    public void returnRecordsSharedFlowAndFlowHookMetricsOnce() {
        DecisionTree sf = sharedFlow(fx, "Audit", logStep("inner"));
        // the host's flow hook step: runs the hook's shared flow only the first time
        Step hook = new Step("FH", Strategy.Sync, (mc, ec) ->
                ((MessageContextImpl) mc).getMessageFlow().flowHookExecuted("PreProxyFlowHook")
                ? ExecutionResult.SUCCESS : new Callout("Audit", sf, false, "PreProxyFlowHook"));
        run(hook, hook, callout("Audit", sf, false, Strategy.Sync));

        ServerMetrics metrics = fx.metricsService.getCurrent();
        Map<String, String> labels = Map.of("proxy_name", "orders", "proxy_revision", "7", "name", "Audit", "revision", "3");
        // The count is 2, from the hook call and the plain callout. getTotal must have added up
        // some time for them.
        assertEquals(2, metrics.getCount(ServerMetrics.SHARED_FLOWS, labels));
        assertTrue(metrics.getTotal(ServerMetrics.SHARED_FLOWS, labels) > 0);
        assertEquals(1, metrics.getCount(ServerMetrics.FLOW_HOOKS, Map.of()));
        assertEquals(1, metrics.getCount(ServerMetrics.FLOW_HOOKS,
                Map.of("proxy_name", "orders", "proxy_revision", "7", "name", "PreProxyFlowHook")));
    }
}

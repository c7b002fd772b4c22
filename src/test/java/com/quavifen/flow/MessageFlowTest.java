/*
 * Tests for the message flow engine. Each test builds a decision tree of steps with FlowFixture,
 * starts a message's flow with resume() and checks what ran, in what order, and what the message
 * context kept. The first test follows a request to END: step order, a false condition, the
 * logging context, state metrics, step records, and the close and dispose lifecycle. The second
 * checks which execution strategy the flow picks for a step, before and after the response was
 * sent. The third checks that flow info values become variables. The last makes a condition throw
 * and checks the fault, the error source state and the status code.
 */
package com.quavifen.flow;

import com.quavifen.expressions.DataProvider;
import com.quavifen.expressions.EqualsExpression;
import com.quavifen.expressions.LogicExpression;
import com.quavifen.expressions.VariableExpression;
import com.quavifen.flow.FlowFixture.Step;
import com.quavifen.flow.execution.AsyncExecutionStrategy;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.SyncExecutionStrategy;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.ActiveMessageContexts;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.flow.statistics.FlowMetrics;
import com.quavifen.logging.mdc.MDCContext;
import com.quavifen.transport.stub.HttpTransportMessage;
import com.quavifen.transport.validate.Validator;
import com.quavifen.util.MDCKeys;
import com.quavifen.util.StringUtils;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class MessageFlowTest {

    /**
     * Key under which the logging context holds the app name. The third value passed to
     * setLoggingContextInfo, "orders", is expected here during the run and in the diagnostics
     * afterwards.
     */
    private static final String APP = MDCKeys.LOG_APP_NAME.toString();

    /** REQ_START -> PROXY_REQ_FLOW (a sync step, an async step, a step whose condition is false, a sync step) -> END. */
    @Test
    public void runsRequestThroughProxyFlowToEnd() {
        FlowFixture f = new FlowFixture();
        List<String> ran = new ArrayList<>();
        // REQ_START only hands over to PROXY_REQ_FLOW. A null condition lets the step run, as the
        // steps below with null show.
        f.append(FlowState.REQ_START, null, f.gotoState(FlowState.PROXY_REQ_FLOW));
        f.append(FlowState.PROXY_REQ_FLOW, null, new Step("sync", Strategy.Sync, (mc, ec) -> {
            // Reads the logging context on the step's thread, so "sync:orders" proves the context
            // was set while the step ran.
            ran.add("sync:" + MDCContext.copyCurrent().get(APP));
            return ExecutionResult.SUCCESS;
        }));
        f.append(FlowState.PROXY_REQ_FLOW, null, new Step("async", Strategy.Async, (mc, ec) -> {
            // Reads request.verb, which is "GET" for the message built below.
            ran.add("async:" + mc.getVariable("request.verb"));
            return ExecutionResult.SUCCESS;
        }));
        // The condition compares request.verb with "POST". For this GET request it is false, so
        // "postOnly" never appears in the expected list.
        f.append(FlowState.PROXY_REQ_FLOW, new EqualsExpression(new VariableExpression("request.verb"), "POST"),
                new Step("postOnly", Strategy.Sync, (mc, ec) -> { ran.add("postOnly"); return ExecutionResult.SUCCESS; }));
        f.append(FlowState.PROXY_REQ_FLOW, null, new Step("last", Strategy.Sync, (mc, ec) -> {
            ran.add("last:" + MDCContext.copyCurrent().get(APP));
            return ExecutionResult.SUCCESS;
        }));
        // Moving to END fires the completion listeners added to the execution context.
        f.append(FlowState.PROXY_REQ_FLOW, null, f.gotoState(FlowState.END));

        // the client connection's executor runs the completion listener
        MessageContextImpl mc = f.newMessage(new HttpTransportMessage("GET", "/orders?id=1"),
                FlowFixture.connection(task -> { ran.add("clientExecutor"); task.run(); }, null));
        // The third argument is the value later found under APP, both while the steps run and in
        // the diagnostics after the flow ends.
        mc.setLoggingContextInfo("org", "test", "orders", "3");
        Validator validator = new Validator() { };
        mc.addValidator(validator);
        AtomicInteger disposed = new AtomicInteger();
        // Counts the calls to the disposable. Two dispose calls below must leave it at 1.
        mc.addDisposable(disposed::incrementAndGet);
        // The listener is run through the client connection's executor, so "clientExecutor" is
        // logged just before "END error=false".
        mc.getMessageFlow().getExecutionContext().addListener((m, ec) -> ran.add("END error=" + ec.isErrorFlow()));

        // The list is checked straight after resume, so with this fixture the async step has also
        // finished and kept its place between "sync" and "last".
        mc.getMessageFlow().resume();

        assertEquals(List.of("sync:orders", "async:GET", "last:orders", "clientExecutor", "END error=false"), ran);
        FlowMetrics metrics = mc.getMessageFlow().getExecutionContext().getMetrics();
        // Each state's start time is kept under "<STATE>.starttimestamp". END must not start
        // before PROXY_REQ_FLOW.
        long proxyFlowStart = metrics.getStats("PROXY_REQ_FLOW.starttimestamp");
        assertTrue(proxyFlowStart > 0 && metrics.getStats("END.starttimestamp") >= proxyFlowStart);
        // the logging context was set while the flow ran, then cleared and kept in the diagnostics
        assertTrue(MDCContext.copyCurrent().isEmpty());
        assertEquals("orders", mc.getDiagnostic().get(APP));
        // the three steps that ran were recorded as started and ended; the completion listener's step is pending
        String steps = mc.getStepExecutionData().toString();
        assertEquals(3, StringUtils.countMatches(steps, "successfulExecution=true, stepCompleted=true"));
        assertTrue(steps, steps.endsWith("pendingExecution=onFinish}"));
        assertEquals(List.of(validator), mc.getValidators());

        // The message counts as active until close. After close it is marked completed and is no
        // longer listed.
        assertTrue(ActiveMessageContexts.listAllActiveMessageContexts().contains(mc.getMessageId()));
        mc.close();
        assertTrue(mc.completed());
        assertFalse(ActiveMessageContexts.listAllActiveMessageContexts().contains(mc.getMessageId()));
        // The second dispose does not run the disposable again; the count stays 1.
        mc.dispose();
        mc.dispose();
        assertEquals(1, disposed.get());
    }

    /**
     * The IOIntensive annotation is what makes this step get the async strategy at the last check
     * below. An unannotated lambda gets the sync one.
     */
    @IOIntensive
    static class IOStep implements Execution {
        @Override
        public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
            return ExecutionResult.SUCCESS;
        }
    }

    @Test
    public void choosesExecutionStrategy() {
        FlowFixture f = new FlowFixture();
        MessageFlowImpl flow = f.newMessage("GET", "/").getMessageFlow();
        Execution plain = (mc, ec) -> ExecutionResult.SUCCESS;
        // The executions are null because the strategy is chosen from the step alone and the step
        // is never run here.
        Step sync = new Step("s", Strategy.Sync, null);
        Step async = new Step("a", Strategy.Async, null);
        Step mustBeSync = new Step("m", Strategy.MustBeSync, null);

        // Sync maps to sync, Async to async and MustBeSync to sync. A plain Execution with no
        // strategy is sync unless it is marked IOIntensive.
        assertSame(SyncExecutionStrategy.INSTANCE, flow.getExecutionStrategy(sync));
        assertSame(AsyncExecutionStrategy.INSTANCE, flow.getExecutionStrategy(async));
        assertSame(SyncExecutionStrategy.INSTANCE, flow.getExecutionStrategy(mustBeSync));
        assertSame(SyncExecutionStrategy.INSTANCE, flow.getExecutionStrategy(plain));
        assertSame(AsyncExecutionStrategy.INSTANCE, flow.getExecutionStrategy(new IOStep()));

        // after the response was sent, everything but MustBeSync runs async
        flow.switchTo(FlowState.PROXY_POST_RESP_SENT);
        assertSame(AsyncExecutionStrategy.INSTANCE, flow.getExecutionStrategy(sync));
        assertSame(SyncExecutionStrategy.INSTANCE, flow.getExecutionStrategy(mustBeSync));
    }

    @Test
    public void flowInfoValuesAreAddedToTheContext() {
        FlowFixture f = new FlowFixture();
        // A FlowInfoSet groups several infos. Its members' values land in the context the same way
        // as a single FlowInfo's.
        FlowInfoSet set = new FlowInfoSet();
        set.add(info("infoB"));
        set.add(info("infoC"));
        f.append(FlowState.REQ_START, null, info("infoA"));
        f.append(FlowState.REQ_START, null, set);
        MessageContextImpl mc = f.newMessage("GET", "/");

        mc.getMessageFlow().resume();

        // The variable name joins the info's identifier and the value name: "infoA" plus "name"
        // gives "infoA.name".
        assertEquals("infoA", mc.getVariable("infoA.name"));
        assertEquals("infoB", mc.getVariable("infoB.name"));
        assertEquals("infoC", mc.getVariable("infoC.name"));
    }

    /** A condition that throws: the flow runs the engine's non-recoverable error, then the error flow. */
    @Test
    public void evaluationErrorTurnsIntoFault() {
        FlowFixture f = new FlowFixture();
        AtomicInteger ran = new AtomicInteger();
        // This condition throws when evaluated. Neither this step nor "rest" runs, so ran stays 0.
        f.append(FlowState.REQ_START, new LogicExpression() {
            @Override
            public Boolean evaluate(DataProvider dataProvider) {
                throw new IllegalStateException("broken condition");
            }
        }, new Step("never", Strategy.Sync, (mc, ec) -> { ran.incrementAndGet(); return ExecutionResult.SUCCESS; }));
        f.append(FlowState.REQ_START, null, new Step("rest", Strategy.Sync, (mc, ec) -> { ran.incrementAndGet(); return ExecutionResult.SUCCESS; }));
        // The error flow only moves to END, which fires the listener exactly once.
        f.append(FlowState.ERROR, null, f.gotoState(FlowState.END));
        MessageContextImpl mc = f.newMessage("GET", "/");
        List<ExecutionContext> finished = new ArrayList<>();
        mc.getMessageFlow().getExecutionContext().addListener((m, ec) -> finished.add(ec));

        mc.getMessageFlow().resume();

        assertEquals(0, ran.get());
        assertEquals(1, finished.size());
        Fault fault = finished.get(0).getFault();
        // The fault carries the engine's own message rather than the condition's "broken
        // condition".
        assertEquals("There was a severe error in the flow processing", fault.getException().getMessage());
        // The error source is the state whose condition failed. The error response is given status
        // 500.
        assertEquals(FlowState.REQ_START, mc.getMessageFlow().getErrorSourceState());
        assertEquals("500", mc.getErrorMessage().getTransportMessage().getProperty("status.code"));
    }

    /**
     * Minimal FlowInfo: it answers only "name", with its own id, and returns null for any other
     * name.
     */
    private static FlowInfo info(String id) {
        return new FlowInfo() {
            @Override
            public String getIdentifier() {
                return id;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T getValue(String name, MessageContext messageContext) {
                return "name".equals(name) ? (T) id : null;
            }
        };
    }
}

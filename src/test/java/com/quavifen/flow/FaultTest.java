/*
 * Drives one message through a flow built by FlowFixture and checks what a fault does to it: which
 * states run, which faults the execution context keeps, and which variables, internal variables
 * and metrics the error leaves behind. Tests fill the shared lists errorSteps, log and details
 * through steps whose bodies write to them, then call run. run lays out the request, error and
 * abort trees, resumes the flow and swaps in a fresh fixture for the next call. The log is read
 * whole after the run, so the expected list also shows which steps were skipped.
 */
package com.quavifen.flow;

import com.quavifen.flow.FlowFixture.Step;
import com.quavifen.flow.execution.Action;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.spi.ErrorHandler;
import com.quavifen.flow.execution.spi.FaultDetailsSetter;
import com.quavifen.flow.execution.util.RaiseFault;
import com.quavifen.flow.execution.steps.AnalyticsStepExecutionFlowInfo;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.kernel.exceptions.spi.ErrorCategory;
import com.quavifen.kernel.exceptions.spi.ErrorComponent;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.FaultFlag;
import com.quavifen.kernel.exceptions.spi.Severity;
import com.quavifen.kernel.exceptions.spi.UncheckedException;
import com.quavifen.server.metrics.identifiers.RevisionIdentifier;
import com.quavifen.server.metrics.service.ServerMetrics;
import com.quavifen.server.metrics.service.ServerMetricsService;
import com.quavifen.transport.stub.HttpConnection;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FaultTest {

    /**
     * The quota error has the flow-error category and the timeout the target-error category; the
     * last check in the target-error test relies on that category when a RaiseFault throws
     * TIMEOUT.
     */
    static final ErrorDetails QUOTA = details("policies.quota.QuotaViolation", ErrorCategory.FLOW_ERROR);
    static final ErrorDetails TIMEOUT = details("messaging.adaptors.http.flow.GatewayTimeout", ErrorCategory.TARGET_ERROR);

    /**
     * Only code and category vary between the two constants; severity, component and fault flag
     * are fixed, so the assertions depend on those two alone.
     */
    static ErrorDetails details(String code, ErrorCategory category) {
        return new ErrorDetails(code, Severity.NONE, ErrorComponent.FLOW_EXECUTION, category, FaultFlag.NO);
    }

    /**
     * Not final: run replaces it after each message, so appends made before run land in the trees
     * of the message run builds, and a later run starts from empty trees.
     */
    private FlowFixture fx = new FlowFixture(); // the next message's
    /**
     * Steps placed in the ERROR tree ahead of the onError log step; run reads it, so a test must
     * fill it before calling run.
     */
    private final List<Object> errorSteps = new ArrayList<>();
    /**
     * Holds, in order, each log step's name@state and each message Handler is given; tests compare
     * the whole list.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Codes passed to Handler.setFaultDetails, kept apart from log so the number of calls can be
     * counted across several runs.
     */
    private final List<String> details = new ArrayList<>();

    /**
     * Records name@state, so the log shows both that the step ran and which state the flow was in
     * at the time.
     */
    private Step logStep(String name) {
        return new Step(name, Strategy.Sync, (mc, ec) -> {
            log.add(name + "@" + ((MessageContextImpl) mc).getMessageFlow().getState());
            return ExecutionResult.SUCCESS;
        });
    }

    /**
     * The thrown message reappears in error.message and fault.reason as the code, a colon and the
     * message.
     */
    private static Step failing(String name, Strategy strategy) {
        return new Step(name, strategy, (mc, ec) -> {
            throw new UncheckedException(QUOTA, "rate 10pm");
        });
    }

    /**
     * Puts a ready-made fault on the context without throwing and still returns success, so the
     * flow has only the fault to act on.
     */
    private static Step adding(Fault fault) {
        return new Step("AddFault", Strategy.Sync, (mc, ec) -> {
            ec.addFault(fault);
            return ExecutionResult.SUCCESS;
        });
    }

    /** A step that handles its own failures: answers onException, and logs what it is told. */
    class Handler extends Step implements ErrorHandler, FaultDetailsSetter {
        /**
         * Returned from onException: CONTINUE lets the flow go on, ABORT turns the exception into
         * a fault.
         */
        final Action answer;

        Handler(Strategy strategy, Action answer) {
            // The body always throws the quota error, so every run reaches onException.
            super("Handler", strategy, (mc, ec) -> {
                throw new UncheckedException(QUOTA);
            });
            this.answer = answer;
        }

        /**
         * Logs the thrown code before answering, so the log shows the handler was asked ahead of
         * any later step.
         */
        public Action onException(MessageContext mc, ExecutionContext ec, Throwable ex) {
            log.add("onException " + ((UncheckedException) ex).getCode());
            return answer;
        }

        /**
         * The log entry shows that an ABORT answer produced a fault named after the last segment
         * of the code.
         */
        public void onFault(MessageContext mc, ExecutionContext ec) {
            log.add("onFault " + ec.getFault().getName());
        }

        /**
         * Records only the code; the final assertion of the handler test counts these calls to see
         * which strategies reach it.
         */
        public void setFaultDetails(MessageContext mc, ExecutionContext ec, Throwable ex) {
            details.add(((UncheckedException) ex).getCode());
        }
    }

    /** REQ_START -> PROXY_REQ_FLOW: the steps, then END; ERROR: errorSteps, "onError", END; ABORT: "onAbort", END. */
    private MessageContextImpl run(Object... steps) {
        // The request tree begins with a jump to PROXY_REQ_FLOW; each tree's nodes are appended in
        // the order they are meant to run.
        fx.append(FlowState.REQ_START, null, fx.gotoState(FlowState.PROXY_REQ_FLOW));
        for (Object step : steps) {
            fx.append(FlowState.PROXY_REQ_FLOW, null, step);
        }
        // A normal request ends here, so the error tree is reached only through a fault.
        fx.append(FlowState.PROXY_REQ_FLOW, null, fx.gotoState(FlowState.END));
        for (Object step : errorSteps) {
            fx.append(FlowState.ERROR, null, step);
        }
        // onError and onAbort mark which of the two end paths the flow took.
        fx.append(FlowState.ERROR, null, logStep("onError"));
        fx.append(FlowState.ERROR, null, fx.gotoState(FlowState.END));
        fx.append(FlowState.ABORT, null, logStep("onAbort"));
        fx.append(FlowState.ABORT, null, fx.gotoState(FlowState.END));
        // The revision identifier supplies the proxy name used for the fault metric and the
        // revision reported in the internal variables.
        MessageContextImpl mc = fx.newMessage("GET", "/orders");
        mc.setIdentifier(new RevisionIdentifier("org", "test", "orders", "7"));
        // The assertions read the end state as soon as this returns.
        mc.getMessageFlow().resume();
        // Each message gets its own processor and metrics service, so the fault counts checked
        // after a run start from zero.
        fx = new FlowFixture();
        return mc;
    }

    /**
     * Takes name, value pairs; the name is also the assertion message, so a failure says which
     * variable differed.
     */
    private static void assertVariables(MessageContextImpl mc, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            assertEquals((String) namesAndValues[i], namesAndValues[i + 1], mc.getVariable((String) namesAndValues[i]));
        }
    }

    /**
     * Reads the FAULTS counter from the metrics service registered on this message, filtered by
     * one label; for example proxy=orders counts faults for the proxy named in the revision
     * identifier.
     */
    private static long faults(MessageContextImpl mc, String label, String value) {
        return mc.getService(ServerMetricsService.class).getCurrent().getCount(ServerMetrics.FAULTS, Map.of(label, value));
    }

    @Test
    public void throwingStepEndsInErrorFlowWithFaultVariablesAndErrorMessage() {
        // The step after the failing one must not run: only onError appears in the log.
        MessageContextImpl mc = run(failing("Quota", Strategy.Sync), logStep("after"));

        assertEquals(List.of("onError@ERROR"), log);
        assertEquals(FlowState.END, mc.getMessageFlow().getState());
        // error.state keeps the state where the fault happened, not ERROR; fault.name is the
        // code's last segment, and the full code prefixes the message.
        assertVariables(mc, "is.error", true, "error.message", "policies.quota.QuotaViolation: rate 10pm",
                "error.state", "PROXY_REQ_FLOW", "fault.name", "QuotaViolation",
                "fault.reason", "policies.quota.QuotaViolation: rate 10pm", "fault.category", Fault.Category.Messaging,
                "execution.fault_code", "policies.quota.QuotaViolation", "execution.is_apigee_fault", 0,
                "execution.is_error", 1, "error.status.code", "500");
        assertTrue(mc.<String>getVariable("error.content").contains("\"errorcode\":\"QuotaViolation\""));
        assertEquals("policies.quota.QuotaViolation", mc.getInternalVariable("X-Apigee-fault-code"));
        assertEquals("7", mc.getInternalVariable("X-Apigee-fault-revision"));
        // One fault, counted under the proxy name orders taken from the revision identifier.
        assertEquals(1, faults(mc, "proxy", "orders"));
    }

    @Test(timeout = 10000) // were it to stay in ERROR, the flow would raise the fault again and again
    public void faultInTheErrorFlowMovesToAbort() {
        // The error flow itself raises the timeout, a second fault while the flow is already in
        // ERROR.
        errorSteps.add(new RaiseFault(TIMEOUT));
        MessageContextImpl mc = run(failing("Quota", Strategy.Sync));

        // Only onAbort logs: the raise in ERROR skips onError and the flow ends through ABORT.
        assertEquals(List.of("onAbort@ABORT"), log);
        // Both faults are kept, the quota one and the timeout.
        assertEquals(2, mc.getExecutionContext().getFaults().size());
        // the first fault is the one the variables tell
        assertVariables(mc, "fault.name", "QuotaViolation", "error.state", "PROXY_REQ_FLOW",
                "execution.fault_code", "policies.quota.QuotaViolation");
    }

    @Test
    public void errorHandlerContinueDropsTheFaultAbortAddsIt() {
        // Both strategies must give the same outcome for each answer; log is a field, so it is
        // cleared before each run.
        for (Strategy strategy : new Strategy[] {Strategy.Sync, Strategy.Async}) {
            log.clear();
            // CONTINUE: the exception counts as handled, the next request step runs, and the fault
            // list stays null rather than empty.
            MessageContextImpl mc = run(new Handler(strategy, Action.CONTINUE), logStep("after"));
            assertEquals(List.of("onException policies.quota.QuotaViolation", "after@PROXY_REQ_FLOW"), log);
            assertNull(mc.getExecutionContext().getFaults());

            log.clear();
            // ABORT: onFault sees the named fault, then the error flow runs and the after step
            // does not.
            mc = run(new Handler(strategy, Action.ABORT), logStep("after"));
            assertEquals(List.of("onException policies.quota.QuotaViolation", "onFault QuotaViolation", "onError@ERROR"), log);
            assertEquals(1, mc.getExecutionContext().getFaults().size());
        }
        // only the async strategy tells a FaultDetailsSetter, whatever the handler answers
        assertEquals(List.of("policies.quota.QuotaViolation", "policies.quota.QuotaViolation"), details);
    }

    @Test
    public void failedResultPutsItsErrorResponseAndHeadersOnTheErrorMessage() {
        // Returns a failed result instead of throwing; its error response body and header end up
        // on the error message.
        MessageContextImpl mc = run(new Step("Verify", Strategy.Sync, (m, ec) -> {
            ExecutionResult result = new ExecutionResult(false, Action.CONTINUE);
            result.setErrorResponse("{\"error\":\"invalid token\"}");
            result.addErrorResponseHeader("WWW-Authenticate", "Bearer");
            return result;
        }), logStep("after"));

        assertEquals(List.of("onError@ERROR"), log);
        // The fault name comes from the failed result rather than from a thrown code, and the
        // status code is still 500.
        assertVariables(mc, "fault.name", "ExecutionReturnedFailure", "error.content", "{\"error\":\"invalid token\"}",
                "error.header.WWW-Authenticate", "Bearer", "error.status.code", "500");

        // a successful result that asks to abort, from an async step
        mc = run(new Step("Stop", Strategy.Async, (m, ec) -> new ExecutionResult(true, Action.ABORT)));
        // The ABORT action is reported as a returned failure even though the result says success,
        // under the flow.execution prefix.
        assertVariables(mc, "execution.fault_code", "flow.execution.ExecutionReturnedFailure");
    }

    @Test
    public void stepFaultIsPolicyErrorTransportFaultIsTargetErrorUnlessClientBroke() {
        // Sets the step info a runner would, then adds a step fault; the flow takes the policy and
        // flow names from that info.
        MessageContextImpl mc = run(new Step("Quota", Strategy.Sync, (m, ec) -> {
            // the host's step runner tells which step of which flow runs
            ((MessageContextImpl) m).setReadOnlyCopy(AnalyticsStepExecutionFlowInfo.IDENTIFIER,
                    new AnalyticsStepExecutionFlowInfo(FlowState.PROXY_REQ_FLOW, "PreFlow", "Quota", "TestStep"));
            // The fault is added rather than thrown, with the quota error inside.
            ec.addFault(Fault.newStepFault("Execution", new UncheckedException(QUOTA)));
            return ExecutionResult.SUCCESS;
        }));
        assertVariables(mc, "execution.is_policy_error", 1, "execution.is_target_error", 0,
                "execution.fault_policy_name", "Quota", "execution.fault_flow_name", "PreFlow",
                "execution.fault_flow_state", FlowState.PROXY_REQ_FLOW);
        // The fault-policy internal variable joins type and name, TestStep/Quota, from
        // Step.getType and the step's name.
        assertEquals("policy", mc.getInternalVariable("X-Apigee-fault-source"));
        assertEquals("TestStep/Quota", mc.getInternalVariable("X-Apigee-fault-policy"));
        assertEquals(1, faults(mc, "policy_error", "true"));

        // One transport fault reused by the next two runs.
        Fault transport = Fault.newTransportFault("Target", new UncheckedException(TIMEOUT));
        mc = run(adding(transport));
        assertVariables(mc, "execution.is_policy_error", 0, "execution.is_target_error", 1);
        assertEquals("target", mc.getInternalVariable("X-Apigee-fault-source"));
        assertEquals(1, faults(mc, "target_error", "true"));

        // Same transport fault, but the client connection is marked broken first, and the fault is
        // then not counted as a target error.
        mc = run(new Step("Broken", Strategy.Sync, (m, ec) -> {
            ((HttpConnection) m.getClientConnection()).setConnectionBroken(true);
            return adding(transport).execute(m, ec);
        }));
        assertVariables(mc, "execution.is_target_error", 0);

        // a thrown error is a target error when its category says so
        assertVariables(run(new RaiseFault(TIMEOUT)), "execution.is_target_error", 1, "execution.is_policy_error", 0);
    }

    @Test
    public void failingStepAfterPostClientFlowBeganIsIgnored() {
        fx.append(FlowState.PROXY_POST_RESP_SENT, null, failing("Log", Strategy.Sync)); // runs as async here
        fx.append(FlowState.PROXY_POST_RESP_SENT, null, failing("Audit", Strategy.MustBeSync));
        fx.append(FlowState.PROXY_POST_RESP_SENT, null, logStep("post"));
        fx.append(FlowState.PROXY_POST_RESP_SENT, null, fx.gotoState(FlowState.END));
        // The request flow jumps straight to the post-response state, where the three appended
        // steps wait.
        MessageContextImpl mc = run(fx.gotoState(FlowState.PROXY_POST_RESP_SENT));
        // Both failing steps are passed over: only the log step runs, and no fault list is
        // created.
        assertEquals(List.of("post@PROXY_POST_RESP_SENT"), log);
        assertNull(mc.getExecutionContext().getFaults());
    }
}

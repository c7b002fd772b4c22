/*
 * Tests distributed tracing over a small proxy flow. It covers which messages the sampler traces,
 * the spans a traced message ends with and how they nest, how incoming B3 variables make the trace
 * continue a remote one, and the B3 headers a step passes to an outbound call. Each run builds the
 * flow with FlowFixture, sets the internal variables the host would set, and then reads back the
 * service's ended spans.
 */
package com.quavifen.flow;

import com.quavifen.distributed.trace.DistributedTraceService;
import com.quavifen.distributed.trace.Sampler;
import com.quavifen.distributed.trace.TraceSpan;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.hybrid.runtime.contract.spec.entities.RuntimeTraceSamplingConfig;
import com.quavifen.transport.stub.HttpTransportMessage;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import static com.quavifen.hybrid.runtime.contract.spec.entities.RuntimeTraceSamplingConfig.Sampler.ALWAYS_ON;
import static com.quavifen.hybrid.runtime.contract.spec.entities.RuntimeTraceSamplingConfig.Sampler.OFF;
import static com.quavifen.hybrid.runtime.contract.spec.entities.RuntimeTraceSamplingConfig.Sampler.PROBABILITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DistributedTraceTest {

    /**
     * Fixed ids in B3 hex form: 32 hex digits for the trace and 16 for the span.
     */
    private static final String TRACE_ID = "463ac35c9f6413ad48485a3953bb6124";
    private static final String REMOTE_SPAN_ID = "a2fb4a1d1a96d312";

    /** A step named as the host names its steps: ExecutionStrategy.getExecutionName gives its name. */
    static class StepExecution extends FlowFixture.Step {
        StepExecution(String name, BiFunction<MessageContext, ExecutionContext, ExecutionResult> body) {
            super(name, Strategy.Sync, body);
        }
    }

    /**
     * A sampler is set only for proxy "orders", so any other proxy has none.
     */
    private static DistributedTraceService service(boolean enabled, RuntimeTraceSamplingConfig.Sampler type, float rate) {
        DistributedTraceService service = new DistributedTraceService(enabled, true);
        service.setSamplerForApiProxy("orders", new Sampler(type, rate));
        return service;
    }

    /**
     * Runs GET /orders/1 of the proxy through REQ_START -> PROXY_REQ_FLOW (the steps) -> RESP_SENT -> END,
     * with the internal variables the host sets before the flow is created.
     */
    private static MessageContextImpl run(DistributedTraceService service, String proxy, Map<String, String> internal,
                                          FlowFixture.Step... steps) {
        FlowFixture f = new FlowFixture(service);
        f.append(FlowState.REQ_START, null, f.gotoState(FlowState.PROXY_REQ_FLOW));
        for (FlowFixture.Step step : steps) {
            f.append(FlowState.PROXY_REQ_FLOW, null, step);
        }
        f.append(FlowState.PROXY_REQ_FLOW, null, f.gotoState(FlowState.RESP_SENT));
        f.append(FlowState.RESP_SENT, null, f.gotoState(FlowState.END));
        // The message context is built by hand so that internal variables can be set before
        // processing creates the flow.
        MessageContextImpl mc = new MessageContextImpl(f.services);
        // Runnable::run does handed-off work on the calling thread, so spans have ended by the
        // time run returns.
        mc.setClientConnection(FlowFixture.connection(Runnable::run, null));
        mc.setRequestMessage(mc.createMessage(new HttpTransportMessage("GET", "/orders/1")));
        mc.setInternalVariable("internal.variable.apiproxy.name", proxy);
        mc.setInternalVariable("internal.variable.request.uri", "/orders/1");
        internal.forEach(mc::setInternalVariable);
        // process creates the flow, and resume then drives it from REQ_START to END.
        f.processor.process(mc);
        mc.getMessageFlow().resume();
        return mc;
    }

    private static List<String> names(List<TraceSpan> spans) {
        List<String> names = new ArrayList<>();
        spans.forEach(s -> names.add(s.getName()));
        return names;
    }

    @Test
    public void tracedMessageEndsWithRootGotoAndStepSpans() {
        // ALWAYS_ON traces whatever the rate, so 0 has no effect here.
        DistributedTraceService service = service(true, ALWAYS_ON, 0);
        run(service, "orders", Map.of(),
                new StepExecution("Auth", (mc, ec) -> ExecutionResult.SUCCESS),
                new StepExecution("Respond", (mc, ec) -> {
                    mc.setResponseMessage(mc.createMessage(new HttpTransportMessage(201, "Created")));
                    return ExecutionResult.SUCCESS;
                }));

        List<TraceSpan> spans = service.getEndedSpans();
        // Spans are listed in the order they end: both steps, then PROXY_REQ_FLOW once its steps
        // are done, then the later states, and last the root span named after the request uri.
        assertEquals(List.of("Auth", "Respond", "PROXY_REQ_FLOW", "RESP_SENT", "END", "API(/orders/1)"), names(spans));
        TraceSpan root = spans.get(5);
        TraceSpan flow = spans.get(2);
        // The root has no parent because no B3 variables were given.
        assertNull(root.getParentSpanId());
        assertEquals(Map.of("/http/method", "GET", "/http/status_code", "201"), root.getAttributes());
        for (TraceSpan span : spans) {
            assertEquals(root.getTraceId(), span.getTraceId());
            assertTrue(span.isSampled());
        }
        // State spans at indexes 2 to 4 are children of the root, while step spans are children of
        // the PROXY_REQ_FLOW span.
        for (TraceSpan gotoSpan : spans.subList(2, 5)) {
            assertEquals(gotoSpan.getName(), root.getSpanId(), gotoSpan.getParentSpanId());
        }
        assertEquals(flow.getSpanId(), spans.get(0).getParentSpanId());
        assertEquals(flow.getSpanId(), spans.get(1).getParentSpanId());
        assertEquals(Map.of("policy.name", "Auth"), spans.get(0).getAttributes());
        assertEquals(Map.of("policy.name", "Respond"), spans.get(1).getAttributes());
        assertEquals(Map.of(), flow.getAttributes());
        // The RESP_SENT span records the request verb and the 201 set by the Respond step.
        assertEquals(Map.of("REQUEST_VERB", "GET", "RESPONSE_STATUS_CODE", "201"), spans.get(3).getAttributes());
    }

    @Test
    public void samplerDecidesWhetherMessageIsTraced() {
        FlowFixture.Step step = new StepExecution("Auth", (mc, ec) -> ExecutionResult.SUCCESS);
        // Disabled tracing, the OFF sampler, a proxy with no sampler and probability 0 each give
        // no spans; only probability 1 traces.
        DistributedTraceService disabled = service(false, ALWAYS_ON, 0);
        run(disabled, "orders", Map.of(), step);
        assertEquals(List.of(), disabled.getEndedSpans());
        DistributedTraceService off = service(true, OFF, 1);
        run(off, "orders", Map.of(), step);
        assertEquals(List.of(), off.getEndedSpans());
        DistributedTraceService unset = service(true, ALWAYS_ON, 0);
        run(unset, "other", Map.of(), step);
        assertEquals(List.of(), unset.getEndedSpans());
        DistributedTraceService never = service(true, PROBABILITY, 0f);
        run(never, "orders", Map.of(), step);
        assertEquals(List.of(), never.getEndedSpans());
        DistributedTraceService always = service(true, PROBABILITY, 1f);
        run(always, "orders", Map.of(), step);
        assertEquals(List.of("Auth", "PROXY_REQ_FLOW", "RESP_SENT", "END", "API(/orders/1)"), names(always.getEndedSpans()));
    }

    @Test
    public void b3VariablesMakeTheRootSpanAChildOfTheRemoteSpan() {
        // A mutable map, so the Sampled flag can be changed for the second run.
        Map<String, String> b3 = new HashMap<>(Map.of("internal.variable.X-B3-TraceId", TRACE_ID,
                "internal.variable.X-B3-SpanId", REMOTE_SPAN_ID, "internal.variable.X-B3-Sampled", "1"));
        DistributedTraceService service = service(true, ALWAYS_ON, 0);
        MessageContextImpl mc = run(service, "orders", b3);
        List<TraceSpan> spans = service.getEndedSpans();
        assertEquals(List.of("PROXY_REQ_FLOW", "RESP_SENT", "END", "API(/orders/1)"), names(spans));
        // The root becomes a child of the remote span, and every span takes the incoming trace id.
        assertEquals(REMOTE_SPAN_ID, spans.get(3).getParentSpanId());
        spans.forEach(s -> assertEquals(TRACE_ID, s.getTraceId()));
        // The B3 internal variables are removed once they have been read.
        for (String name : b3.keySet()) {
            assertNull(name, mc.getInternalVariable(name));
        }

        // the remote decision not to sample wins over the proxy's rate
        b3.put("internal.variable.X-B3-Sampled", "0");
        DistributedTraceService probability = service(true, PROBABILITY, 1f);
        run(probability, "orders", b3);
        // Sampled 0 from upstream overrides probability 1, so nothing is traced.
        assertEquals(List.of(), probability.getEndedSpans());
    }

    @Test
    public void outboundRequestsCarryTheCurrentStepSpan() {
        DistributedTraceService service = service(true, ALWAYS_ON, 0);
        Map<String, String> headers = new HashMap<>();
        run(service, "orders", Map.of(), new StepExecution("Callout", (mc, ec) -> {
            // Propagation writes B3 headers through headers::put while the Callout step span is
            // current.
            new DistributedTraceHandler((MessageContextImpl) mc)
                    .propagateTraceInformationToOutboundConnections("http://backend/stock", "POST", headers::put);
            return ExecutionResult.SUCCESS;
        }));
        List<TraceSpan> spans = service.getEndedSpans();
        // Callout ends first, so it sits at index 0; PROXY_REQ_FLOW ends next at index 1 and is
        // the parent span in the headers.
        TraceSpan step = spans.get(0);
        assertEquals("Callout", step.getName());
        assertEquals(Map.of("X-B3-TraceId", step.getTraceId(), "X-B3-SpanId", step.getSpanId(),
                "X-B3-ParentSpanId", spans.get(1).getSpanId(), "X-B3-Sampled", "1"), headers);
        // The outbound url and method are recorded on the step span beside its policy name.
        assertEquals(Map.of("policy.name", "Callout", "request.url", "http://backend/stock", "request.method", "POST"),
                step.getAttributes());
    }
}

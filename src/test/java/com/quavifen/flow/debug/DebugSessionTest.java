/*
 * Checks what debug sessions record for one message run through a flow built on FlowFixture. Each
 * test appends executions to flow states and opens sessions on the fixture's debug service, each
 * with a list of actions and an optional mask configuration. It then runs one request with trace
 * and parses the single JSON trace each session holds. The helpers walk that JSON in a chain:
 * points gets a session's points, ids lists their ids in order, result picks a point's result
 * object by key, and property, headers and accesses read name/value data out of it.
 */
package com.quavifen.flow.debug;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavifen.debug.DebugContext;
import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.debug.spi.Point;
import com.quavifen.expressions.EqualsExpression;
import com.quavifen.expressions.VariableExpression;
import com.quavifen.flow.FlowFixture;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.debug.actions.CollectVariableAccess;
import com.quavifen.flow.debug.actions.GetMessage;
import com.quavifen.flow.execution.Action;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.messaging.config.beans.DebugMaskDataConfigurationBean;
import com.quavifen.transport.stub.HttpTransportMessage;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DebugSessionTest {

    /**
     * Expected replacement for every masked value; masked URIs, payloads and map entries in the
     * assertions are built from it, so it has to match what the debug masking writes.
     */
    private static final String MASK = "**********";
    private final FlowFixture f = new FlowFixture();

    /**
     * The lists go to the bean in this order: masked variable names, request payload fields,
     * response payload fields; the fourth argument is always empty here.
     */
    private static DebugMaskDataConfigurationBean mask(List<String> variables, List<String> requestFields, List<String> responseFields) {
        return new DebugMaskDataConfigurationBean(variables, requestFields, responseFields, List.of());
    }

    /** Runs the request through the flow traced by the sessions. */
    private void trace(HttpTransportMessage request, String... sessions) {
        // The connection's executor is Runnable::run, so work handed to it runs at once on the
        // calling thread; with only sync steps the message has finished and its trace is written
        // when trace returns, which the tests rely on when they read traces right after.
        MessageContextImpl mc = f.newMessage(request, FlowFixture.connection(Runnable::run, null));
        // Set before resume so the very first state change is already traced; only the sessions
        // named here record.
        mc.getMessageFlow().getExecutionContext().setDebugContext(new DebugContext(sessions));
        mc.getMessageFlow().resume();
    }

    private JsonArray points(String session) {
        List<String> trace = f.debugService.getTrace(session);
        assertEquals(1, trace.size());
        return JsonParser.parseString(trace.get(0)).getAsJsonObject().getAsJsonObject("Trace").getAsJsonArray("points");
    }

    private static List<String> ids(JsonArray points) {
        List<String> ids = new ArrayList<>();
        points.forEach(p -> ids.add(p.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    /** The point's result holding the key (properties, verb/statusCode, accessList), null when none. */
    private static JsonObject result(JsonArray points, int index, String key) {
        // A point gets one result per collecting action, so "verb" finds GetMessage's request view
        // and "properties" the debug info.
        for (JsonElement r : points.get(index).getAsJsonObject().getAsJsonArray("results")) {
            if (r.getAsJsonObject().has(key)) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    private static String property(JsonArray points, int index, String name) {
        // The point must have a properties result, since result gives null otherwise and the
        // chained call fails; a name missing from the properties gives null.
        JsonElement value = result(points, index, "properties").getAsJsonObject("properties").get(name);
        return value == null ? null : value.getAsString();
    }

    private static Map<String, String> pairs(JsonArray array, String key, String value) {
        // The TreeMap makes array order irrelevant and a repeated name keeps its last value;
        // comparing with Map.of works because map equality looks only at entries.
        Map<String, String> map = new TreeMap<>();
        array.forEach(e -> map.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject().get(value).getAsString()));
        return map;
    }

    private static Map<String, String> headers(JsonArray points, int index, String key) {
        return pairs(result(points, index, key).getAsJsonArray("headers"), "name", "value");
    }

    private static Map<String, String> accesses(JsonArray points, int index) {
        return pairs(result(points, index, "accessList").getAsJsonArray("accessList"), "name", "value");
    }

    @Test
    public void tracedMessageShowsPointsInOrderAndMasksHeaderQueryParamAndVariable() {
        // The request's apikey is KEY123, so the condition below is false and the Work step and
        // the jump to END run instead of the jump to ERROR.
        f.append(FlowState.REQ_START, null, f.gotoState(FlowState.PROXY_REQ_FLOW));
        f.append(FlowState.PROXY_REQ_FLOW, new EqualsExpression(new VariableExpression("request.queryparam.apikey"), "nope"),
                f.gotoState(FlowState.ERROR));
        f.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("Work", Strategy.Sync, (mc, ec) -> {
            // Reading the header records an access and copies it into my.secret as
            // "s3cr3t-HDRKEY", so the derived value must be masked as well.
            mc.setVariable("my.secret", "s3cr3t-" + mc.getVariable("request.header.X-Key"));
            mc.setVariable("my.plain", "visible");
            return ExecutionResult.SUCCESS;
        }));
        f.append(FlowState.PROXY_REQ_FLOW, null, f.gotoState(FlowState.END));
        f.debugService.openSession("s", List.of(CollectDebugInfo.BASIC, GetMessage.INSTANCE, CollectVariableAccess.INSTANCE),
                mask(List.of("request.header.X-Key", "request.queryparam.apikey", "my.secret"), List.of(), List.of()));
        HttpTransportMessage request = new HttpTransportMessage("GET", "/p?apikey=KEY123&x=1");
        request.setHeader("X-Key", "HDRKEY");
        request.setHeader("X-Plain", "p");
        trace(request, "s");

        String json = f.debugService.getTrace("s").get(0);
        // Checks the raw JSON, so a secret leaking into any part of the trace fails, not only the
        // fields asserted below.
        for (String secret : List.of("KEY123", "HDRKEY", "s3cr3t")) {
            assertFalse(secret, json.contains(secret));
        }
        JsonArray points = points("s");
        // Leaving the paused state, entering PROXY_REQ_FLOW, the false condition, the Work step,
        // the move to END, then a closing DebugMask point; the goto steps show only as state
        // changes.
        assertEquals(List.of("StateChange", "StateChange", "Condition", "Execution", "StateChange", "DebugMask"), ids(points));
        assertEquals("Paused", property(points, 0, "From"));
        assertEquals("PROXY_REQ_FLOW", property(points, 1, "To"));
        assertEquals("(request.queryparam.apikey equals nope)", property(points, 2, "Expression"));
        assertEquals("false", property(points, 2, "ExpressionResult"));
        assertEquals(Map.of("request.queryparam.apikey", MASK), accesses(points, 2));
        // Masking the queryparam variable also rewrites the URI in place: only apikey's value
        // changes, x=1 stays.
        assertEquals("/p?apikey=" + MASK + "&x=1", result(points, 1, "verb").get("uRI").getAsString());
        assertEquals(Map.of("X-Key", MASK, "X-Plain", "p"), headers(points, 1, "verb"));
        assertEquals("Step", property(points, 3, "type"));
        // Reads and writes of the step are both listed; my.plain is not configured, so its value
        // shows.
        assertEquals(Map.of("request.header.X-Key", MASK, "my.secret", MASK, "my.plain", "visible"), accesses(points, 3));
        assertEquals("END", property(points, 4, "To"));
        String masked = property(points, 5, "SuccessFullyMaskedConfigs");
        for (String name : List.of("request.header.X-Key", "request.queryparam.apikey", "my.secret")) {
            assertTrue(masked, masked.contains(name));
        }
    }

    @Test
    public void eachSessionGetsOnlyTheActionsItCollects() {
        f.append(FlowState.REQ_START, null, f.gotoState(FlowState.PROXY_REQ_FLOW));
        f.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("Fail", Strategy.Sync, (mc, ec) -> {
            mc.setVariable("seen", "x");
            // The step writes a variable and throws with a nested cause; the flow then goes to
            // ERROR, which leads to END.
            throw new IllegalStateException("boom", new RuntimeException("inner"));
        }));
        f.append(FlowState.ERROR, null, f.gotoState(FlowState.END));
        f.debugService.openSession("basic", List.of(CollectDebugInfo.BASIC), null);
        f.debugService.openSession("verbose", List.of(CollectDebugInfo.VERBOSE, GetMessage.INSTANCE), null);
        f.debugService.openSession("idle", List.of(CollectDebugInfo.BASIC, GetMessage.INSTANCE), null);
        trace(new HttpTransportMessage("GET", "/p"), "basic", "verbose");

        // idle was opened but not named in the debug context, so it recorded nothing.
        assertTrue(f.debugService.getTrace("idle").isEmpty());
        JsonArray basic = points("basic");
        JsonArray verbose = points("verbose");
        // Actions change only what each point carries, not which points exist, so indexes taken
        // from basic also address verbose.
        assertEquals(ids(basic), ids(verbose));
        int error = ids(basic).indexOf("Error");
        int execution = ids(basic).indexOf("Execution");
        assertEquals("boom", property(basic, error, "error"));
        // BASIC gives only the error message; the cause's message appears under VERBOSE.
        assertNull(property(basic, error, "error.cause"));
        assertEquals("inner", property(verbose, error, "error.cause"));
        for (int i = 0; i < basic.size(); i++) {
            // verbose never has an access list because CollectVariableAccess is not among its
            // actions, even though the step wrote seen.
            assertEquals(1, basic.get(i).getAsJsonObject().getAsJsonArray("results").size());
            assertNull(result(verbose, i, "accessList"));
        }
        // GetMessage on the failed step's point shows a message with status code 500.
        assertEquals("500", result(verbose, execution, "statusCode").get("statusCode").getAsString());
    }

    @Test
    public void onlyChangedHeadersAreRepeatedBetweenPointsOfEachSession() {
        f.append(FlowState.REQ_START, null, f.gotoState(FlowState.PROXY_REQ_FLOW));
        f.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("Change", Strategy.Sync, (mc, ec) -> {
            mc.setVariable("request.header.X-Keep", "k2");
            mc.setVariable("request.header.X-New", "n");
            mc.setVariable("request.header.X-Envoy-Id", "e");
            mc.removeVariable("request.header.X-Drop");
            return ExecutionResult.SUCCESS;
        }));
        f.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("Same", Strategy.Sync, (mc, ec) -> ExecutionResult.SUCCESS));
        f.append(FlowState.PROXY_REQ_FLOW, null, f.gotoState(FlowState.END));
        // Both sessions must get the same header views, so what one session was already shown does
        // not shrink what the other sees.
        f.debugService.openSession("a", List.of(GetMessage.INSTANCE), null);
        f.debugService.openSession("b", List.of(GetMessage.INSTANCE), null);
        HttpTransportMessage request = new HttpTransportMessage("GET", "/p");
        request.setHeader("X-Keep", "k");
        request.setHeader("X-Drop", "d");
        trace(request, "a", "b");

        for (String session : List.of("a", "b")) {
            JsonArray points = points(session);
            assertEquals(session, List.of("StateChange", "StateChange", "Execution", "Execution", "StateChange"), ids(points));
            assertEquals(session, Map.of("X-Keep", "k", "X-Drop", "d"), headers(points, 1, "verb"));
            // After Change only differences appear, X-Drop with an empty value marking its
            // removal; X-Envoy-Id, though set by the step, is not among them.
            assertEquals(session, Map.of("X-Keep", "k2", "X-New", "n", "X-Drop", ""), headers(points, 2, "verb"));
            // After Same nothing changed, so no header is repeated.
            assertEquals(session, Map.of(), headers(points, 3, "verb"));
            // The state change to END shows the full current set again: X-Envoy-Id appears and the
            // removed X-Drop is gone.
            assertEquals(session, Map.of("X-Keep", "k2", "X-New", "n", "X-Envoy-Id", "e"), headers(points, 4, "verb"));
        }
    }

    @Test
    public void payloadsAreMaskedPerSession() {
        f.append(FlowState.REQ_START, null, f.gotoState(FlowState.PROXY_REQ_FLOW));
        f.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("Respond", Strategy.Sync, (mc, ec) -> {
            mc.setResponseMessage(mc.createMessage(new HttpTransportMessage(200, "OK")));
            mc.setVariable("response.header.Content-Type", "application/xml");
            mc.setVariable("response.content", "<order><ns:card a=\"1\">4111</ns:card><card/><id>7</id></order>");
            return ExecutionResult.SUCCESS;
        }));
        f.append(FlowState.PROXY_REQ_FLOW, null, f.gotoState(FlowState.END));
        // "a" masks nothing and comes first among the sessions of a point
        f.debugService.openSession("a", List.of(GetMessage.INSTANCE), null);
        f.debugService.openSession("b", List.of(GetMessage.INSTANCE, CollectDebugInfo.BASIC),
                mask(List.of(), List.of("password"), List.of("card")));
        HttpTransportMessage request = new HttpTransportMessage("POST", "/p");
        request.setHeader("Content-Type", "application/json");
        request.setContent("{\"user\":\"u1\",\"password\":\"pw1\"}", StandardCharsets.UTF_8);
        trace(request, "a", "b");

        JsonArray a = points("a");
        // Point 1 carries the request (verb) and point 2, the Respond step, the response
        // (statusCode); a sees both bodies unchanged although b masks the same message.
        assertEquals("{\"user\":\"u1\",\"password\":\"pw1\"}", result(a, 1, "verb").get("content").getAsString());
        assertEquals("<order><ns:card a=\"1\">4111</ns:card><card/><id>7</id></order>",
                result(a, 2, "statusCode").get("content").getAsString());
        assertFalse(f.debugService.getTrace("b").get(0).contains("pw1"));
        assertFalse(f.debugService.getTrace("b").get(0).contains("4111"));
        JsonArray b = points("b");
        assertEquals("{\"user\":\"u1\",\"password\":\"" + MASK + "\"}", result(b, 1, "verb").get("content").getAsString());
        // Only the text of the card element is replaced: its ns prefix and attribute stay, and the
        // empty card and id elements are untouched.
        assertEquals("<order><ns:card a=\"1\">" + MASK + "</ns:card><card/><id>7</id></order>",
                result(b, 2, "statusCode").get("content").getAsString());
        // The last point is the DebugMask point; masked payload fields are named by content
        // variable plus field.
        String masked = property(b, b.size() - 1, "SuccessFullyMaskedConfigs");
        assertTrue(masked, masked.contains("request.content.password") && masked.contains("response.content.card"));
    }

    /** A variable value whose masking fails (a JSON payload that does not parse) is masked whole. */
    @Test
    public void valueWhoseMaskingFailsIsMaskedWhole() {
        f.append(FlowState.REQ_START, null, f.gotoState(FlowState.PROXY_REQ_FLOW));
        f.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("Read", Strategy.Sync, (mc, ec) -> {
            mc.getVariable("request.content");
            return ExecutionResult.SUCCESS;
        }));
        f.append(FlowState.PROXY_REQ_FLOW, null, f.gotoState(FlowState.END));
        f.debugService.openSession("s", List.of(CollectVariableAccess.INSTANCE), mask(List.of(), List.of("password"), List.of()));
        HttpTransportMessage request = new HttpTransportMessage("POST", "/p");
        request.setHeader("Content-Type", "application/json");
        // The JSON lacks its closing brace, so the password field cannot be found by parsing.
        request.setContent("{\"password\":\"pw1\"", StandardCharsets.UTF_8);
        trace(request, "s");

        JsonArray points = points("s");
        // The step only reads the content, and Map equality shows that this one entry became the
        // mask as a whole.
        assertEquals(Map.of("request.content", MASK), accesses(points, ids(points).indexOf("Execution")));
    }

    /** A step that is a debug point shows its failed result and its cause's message, also when it has none. */
    @Test
    public void stepPointShowsCauseWithoutMessage() {
        class Check implements Execution, Point {
            @Override
            public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
                return new ExecutionResult(new IllegalStateException(), Action.ABORT);
            }

            @Override
            public String getID() {
                return "Check";
            }

            @Override
            public Collection<? extends com.quavifen.debug.spi.Action> getSupportedActions() {
                return CollectDebugInfo.ACTIONS;
            }

            @Override
            public ActionResult invoke(com.quavifen.debug.spi.Action action, Object... args) {
                // The empty DebugInfo means the type, result and error asserted below are not
                // filled by this method.
                return new DebugInfo();
            }
        }
        f.append(FlowState.REQ_START, null, new Check());
        f.append(FlowState.ERROR, null, f.gotoState(FlowState.END));
        f.debugService.openSession("s", List.of(CollectDebugInfo.BASIC), null);
        trace(new HttpTransportMessage("GET", "/p"), "s");

        JsonArray points = points("s");
        int execution = ids(points).indexOf("Execution");
        // The point's id stays Execution; the step's getID shows as its type.
        assertEquals("Check", property(points, execution, "type"));
        assertEquals("false", property(points, execution, "result"));
        // The exception has no message, which is shown as the text null rather than left out.
        assertEquals("null", property(points, execution, "error"));
    }
}

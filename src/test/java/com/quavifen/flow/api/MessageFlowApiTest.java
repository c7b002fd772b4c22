/*
 * Tests the HTTP API that lists active message contexts. The API is started on a free loopback
 * port before each test and stopped after it, and the test drives it with
 * java.net.http.HttpClient. The first test shows a paused message listed, a persist latency
 * threshold deciding whether closed messages stay listed, trimming of a large kept request, and a
 * cap of 100 entries. The second shows that bad latency parameters get 400 while the server keeps
 * answering.
 */
package com.quavifen.flow.api;

import com.quavifen.expressions.EqualsExpression;
import com.quavifen.expressions.VariableExpression;
import com.quavifen.flow.FlowFixture;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.message.ActiveMessageContexts;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.transport.stub.HttpTransportMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MessageFlowApiTest {

    private final MessageFlowApi api = new MessageFlowApi();
    private final HttpClient client = HttpClient.newHttpClient();
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. base is then built from the port actually
        // bound.
        api.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        base = "http://127.0.0.1:" + api.getAddress().getPort() + MessageFlowApi.BASE_PATH + MessageFlowApi.ACTIVE;
    }

    @After
    public void stop() {
        api.stop();
        // Puts the threshold latency back to 10000 so the values the tests post do not carry over
        // to other tests.
        ActiveMessageContexts.updateThresholdLatency(10_000);
    }

    private HttpResponse<String> send(String method, String uri) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(uri)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void listsRunningContextsAndKeepsSlowClosedOnesTrimmed() throws Exception {
        FlowFixture fixture = new FlowFixture();
        fixture.append(FlowState.REQ_START, null, fixture.gotoState(FlowState.PROXY_REQ_FLOW));
        // Only messages with header X-Wait set to "true" pause at "Wait". The others run straight
        // through "Work" to END.
        fixture.append(FlowState.PROXY_REQ_FLOW, new EqualsExpression(new VariableExpression("request.header.X-Wait"), "true"),
                new FlowFixture.Step("Wait", Strategy.Async, (mc, ec) -> ExecutionResult.PAUSE));
        fixture.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("Work", Strategy.Sync, (mc, ec) -> ExecutionResult.SUCCESS));
        fixture.append(FlowState.PROXY_REQ_FLOW, null, fixture.gotoState(FlowState.END));

        HttpTransportMessage waiting = new HttpTransportMessage("GET", "/wait");
        waiting.setHeader("X-Wait", "true");
        // Runnable::run makes the connection run its tasks on the calling thread.
        MessageContextImpl running = fixture.newMessage(waiting, FlowFixture.connection(Runnable::run, null));
        running.getMessageFlow().resume();
        HttpResponse<String> active = send("GET", base);
        assertEquals(200, active.statusCode());
        assertTrue(active.body(), active.body().contains("{\"messageId\":\"" + running.getMessageId() + "\""));

        // With a 60000 ms threshold the fast message closes well under it, so it is not listed
        // after close.
        assertEquals(200, send("POST", base + MessageFlowApi.PERSIST_PATH + "?latencyInMillis=60000").statusCode());
        MessageContextImpl fast = fixture.newMessage("GET", "/fast");
        fast.getMessageFlow().resume();
        fast.close();
        assertFalse(send("GET", base).body().contains(fast.getMessageId()));

        // With a threshold of 0, closed messages stay listed.
        assertEquals(200, send("POST", base + MessageFlowApi.PERSIST_PATH + "?latencyInMillis=0").statusCode());
        HttpTransportMessage big = new HttpTransportMessage("POST", "/big");
        // 600 KiB of "x" is 614400 characters. The kept request is cut to 500 KiB, 512000
        // characters, and the old length is stored in the diagnostics.
        big.setContent("x".repeat(600 * 1024), StandardCharsets.UTF_8);
        MessageContextImpl slow = fixture.newMessage(big, FlowFixture.connection(Runnable::run, null));
        slow.getMessageFlow().resume();
        slow.close();
        assertTrue(send("GET", base).body().contains(slow.getMessageId()));
        assertEquals(500 * 1024, slow.getRequestMessage().getContent().length());
        assertEquals("614400", slow.getDiagnostic().get("content-trimmed-old-value"));

        // at most 100 are kept, the oldest dropped first
        for (int i = 0; i < 100; i++) {
            // Each new context is registered as active. One hundred of them fill the cap and push
            // out the older "slow" entry.
            new MessageContextImpl(fixture.services);
        }
        assertEquals(100, ActiveMessageContexts.getSize());
        assertFalse(send("GET", base).body().contains(slow.getMessageId()));
    }

    @Test
    public void badLatencyParameterAnswersAnErrorAndTheServerGoesOn() throws Exception {
        // Both a missing parameter and a non-numeric one get 400, and a later GET still gets 200.
        assertEquals(400, send("POST", base + MessageFlowApi.PERSIST_PATH).statusCode());
        assertEquals(400, send("POST", base + MessageFlowApi.PERSIST_PATH + "?latencyInMillis=soon").statusCode());
        assertEquals(200, send("GET", base).statusCode());
    }
}

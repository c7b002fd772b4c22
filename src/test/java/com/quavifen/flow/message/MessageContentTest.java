/*
 * Exercises message content: one test has a step stream a response body through AsyncContent
 * pushes whose outcomes are reported on the client connection's executor, the other checks that
 * MessageImpl encodes and decodes content with the Content-Type's charset.
 */
package com.quavifen.flow.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.quavifen.flow.FlowFixture;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.transport.stub.HttpTransportMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MessageContentTest {

    /** Tells what each push reported, and on which thread. */
    private static PayloadParseResultHandler handler(List<String> events, CountDownLatch told) {
        // Each callback records one event and counts the latch down once, so the latch reaches
        // zero after one callback per push.
        return new PayloadParseResultHandler() {
            @Override
            public void onSuccess() {
                events.add("success@" + Thread.currentThread().getName());
                told.countDown();
            }

            @Override
            public void onTimeout(boolean payloadParsed) {
                events.add("timeout");
                told.countDown();
            }

            @Override
            public void onError(boolean payloadParsed, Exception e) {
                events.add("error");
                told.countDown();
            }
        };
    }

    // A step streams the response body: two pushes through one reused buffer, EOF, and a push too late;
    // each push is told on the client connection's executor, and the transport reads the pushed text.
    @Test
    public void stepStreamsResponseContent() throws Exception {
        // The thread name goes into each success event, showing where those callbacks ran.
        ExecutorService io = Executors.newSingleThreadExecutor(r -> new Thread(r, "client-io"));
        try {
            FlowFixture fixture = new FlowFixture();
            List<String> events = new CopyOnWriteArrayList<>();
            // Four callbacks: two data pushes, EOF, and the late push.
            CountDownLatch told = new CountDownLatch(4);
            fixture.append(FlowState.REQ_START, null, fixture.gotoState(FlowState.PROXY_REQ_FLOW));
            fixture.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("Stream", Strategy.Sync, (mc, ec) -> {
                Message response = mc.createMessage(new HttpTransportMessage(200, "OK"));
                mc.setResponseMessage(response);
                AsyncContent content = response.setAsyncContent(ec, mc);
                ByteBuffer buffer = ByteBuffer.wrap("Hello, ".getBytes(StandardCharsets.UTF_8));
                content.push(buffer, handler(events, told));
                // The buffer is reused; after clear, put and flip it holds only the 5 bytes of
                // "world", and the final "Hello, world" shows the first push's bytes were kept
                // before this overwrite.
                buffer.clear();
                buffer.put("world".getBytes(StandardCharsets.UTF_8)).flip();
                content.push(buffer, handler(events, told));
                content.pushEof(handler(events, told));
                // A push after EOF is reported through onError, the last event expected.
                content.push(ByteBuffer.wrap("!".getBytes(StandardCharsets.UTF_8)), handler(events, told));
                return ExecutionResult.SUCCESS;
            }));
            fixture.append(FlowState.PROXY_REQ_FLOW, null, fixture.gotoState(FlowState.END));
            MessageContextImpl messageContext = fixture.newMessage(new HttpTransportMessage("GET", "/stream"),
                    FlowFixture.connection(io, null));
            messageContext.getMessageFlow().resume();

            assertEquals(FlowState.END, messageContext.getMessageFlow().getState());
            // The flow reached END on this thread, but the callbacks run on client-io, so the test
            // waits for them.
            assertTrue(told.await(5, TimeUnit.SECONDS));
            assertEquals(List.of("success@client-io", "success@client-io", "success@client-io", "error"), events);
            // Called before the read so that response.content gives the pushed text.
            messageContext.getResponseMessage().prepareForResponseFlow();
            assertEquals("Hello, world", messageContext.getVariable("response.content"));
        } finally {
            io.shutdownNow();
        }
    }

    // Content is encoded and decoded with the Content-Type's charset (quotes allowed), UTF-8 without one;
    // setting it drops the masked copy a debug session keeps.
    @Test
    public void contentUsesCharsetOfContentType() {
        MessageImpl message = new MessageImpl(new HttpTransportMessage(200, "OK"));
        message.setHeader("Content-Type", "text/plain; charset=\"ISO-8859-1\"");
        // Set first so the test can show that setContent drops it.
        message.setMaskedContent("*****");
        message.setContent("Gr\u00fc\u00dfe");
        // ISO-8859-1 takes one byte per character, so "Grüße" is 5 bytes.
        assertEquals(5, message.getTransportMessage().getContentSize());
        assertEquals("Gr\u00fc\u00dfe", message.getContent());
        assertNull(message.getMaskedContent());

        message.setHeader("Content-Type", "text/plain");
        message.setContent("Gr\u00fc\u00dfe");
        // Without a charset UTF-8 is used, where ü and ß take two bytes each: 3 + 2 + 2 = 7.
        assertEquals(7, message.getTransportMessage().getContentSize());
        assertEquals("Gr\u00fc\u00dfe", message.getContent());
    }
}

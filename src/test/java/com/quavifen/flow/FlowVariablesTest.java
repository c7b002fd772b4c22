/*
 * Checks how MessageContextImpl reads, writes and removes flow variables by name prefix: request
 * headers, query parameters and content, client values from the connection, system values,
 * property sets, set-once and refused names, and indexed header forms. Each test makes a message
 * through one fixture without running its flow, then calls setVariable, getVariable and
 * removeVariable, whose boolean results show whether a name was accepted. Values written under one
 * name are read back under others, such as message.* and request.uri, to show they share one
 * message.
 */
package com.quavifen.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.hybrid.runtime.bindings.HybridRuntimeBindings;
import com.quavifen.transport.stub.HttpConnection;
import com.quavifen.transport.stub.HttpTransportMessage;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FlowVariablesTest {

    /**
     * One fixture for the class; messages are only created, never resumed.
     */
    private final FlowFixture fixture = new FlowFixture();

    // A header, a query parameter, the content and a nested custom variable set, read back and removed.
    @Test
    public void setReadAndRemoveThroughMessageContext() {
        MessageContextImpl mc = fixture.newMessage("POST", "/orders");

        // Each set returns true once the name is accepted; order.item.sku is a custom nested name,
        // not a message part.
        assertTrue(mc.setVariable("request.header.X-Trace", "t-1"));
        assertTrue(mc.setVariable("request.queryparam.id", "7"));
        assertTrue(mc.setVariable("request.content", "{\"qty\":2}"));
        assertTrue(mc.setVariable("order.item.sku", "A-1"));

        assertEquals("t-1", mc.getVariable("request.header.X-Trace"));
        // The header set through request.* is visible through message.* as well.
        assertEquals("t-1", mc.getVariable("message.header.X-Trace"));
        assertEquals("7", mc.getVariable("request.queryparam.id"));
        assertEquals("7", mc.getRequestMessage().getQueryParamsAsString("id"));
        // Setting the query parameter rewrites request.uri, adding ?id=7 to the path.
        assertEquals("/orders?id=7", mc.getVariable("request.uri"));
        assertEquals("{\"qty\":2}", mc.getVariable("request.content"));
        assertEquals("A-1", mc.getVariable("order.item.sku"));

        assertTrue(mc.removeVariable("request.header.X-Trace"));
        assertTrue(mc.removeVariable("request.queryparam.id"));
        assertTrue(mc.removeVariable("request.content"));
        assertTrue(mc.removeVariable("order.item.sku"));
        assertNull(mc.getVariable("request.header.X-Trace"));
        assertEquals("/orders", mc.getVariable("request.uri"));
        // Removed content reads back as an empty string, not null as the header and the custom
        // variable do.
        assertEquals("", mc.getVariable("request.content"));
        assertNull(mc.getVariable("order.item.sku"));
        // A second removal of a name that is already gone returns false.
        assertFalse(mc.removeVariable("order.item.sku"));
    }

    // client.* comes from the connection and its SSL subject; none of it can be set.
    @Test
    public void clientValuesFromConnectionAndSubject() {
        // The subject principal is split into named fields; each certificate value below reads one
        // of them.
        HttpConnection ssl = FlowFixture.connection(Runnable::run,
                "CN=app.acme.test, OU=Payments, O=Acme, L=Austin, ST=TX, C=US, EMAILADDRESS=ops@acme.test");
        // Records 42 bytes received starting at timestamp 1000; the end timestamp is read from the
        // connection itself.
        ssl.received(42, 1000L);
        MessageContextImpl mc = fixture.newMessage(new HttpTransportMessage("GET", "/"), ssl);

        assertEquals("10.1.2.3", mc.getVariable("client.ip"));
        assertEquals("client.example", mc.getVariable("client.host"));
        assertEquals(40123, (int) mc.getVariable("client.port"));
        assertEquals("127.0.0.1", mc.getVariable("client.server.ip"));
        assertEquals(8080, (int) mc.getVariable("client.server.port"));
        // A subject on the connection makes the scheme https and ssl.enabled true.
        assertEquals("https", mc.getVariable("client.scheme"));
        assertEquals(true, mc.getVariable("client.ssl.enabled"));
        assertEquals("app.acme.test", mc.getVariable("client.cn"));
        assertEquals("Payments", mc.getVariable("client.organization.unit"));
        assertEquals("Acme", mc.getVariable("client.organization"));
        assertEquals("Austin", mc.getVariable("client.locality"));
        assertEquals("TX", mc.getVariable("client.state"));
        assertEquals("US", mc.getVariable("client.country"));
        assertEquals("ops@acme.test", mc.getVariable("client.email.address"));
        assertEquals(42L, (long) mc.getVariable("client.received.content.length"));
        assertEquals(1000L, (long) mc.getVariable("client.received.start.timestamp"));
        assertEquals((long) ssl.getReceivedEndTimestamp(), (long) mc.getVariable("client.received.end.timestamp"));
        // client.ip cannot be written: set returns false and the value is unchanged.
        assertFalse(mc.setVariable("client.ip", "6.6.6.6"));
        assertEquals("10.1.2.3", mc.getVariable("client.ip"));

        MessageContextImpl plain = fixture.newMessage("GET", "/");
        // Without a principal the scheme is http, SSL is off and there is no CN.
        assertEquals("http", plain.getVariable("client.scheme"));
        assertEquals(false, plain.getVariable("client.ssl.enabled"));
        assertNull(plain.getVariable("client.cn"));
    }

    // system.* : the time of the read, the runtime bindings (none set: null, no failure), build and interfaces.
    @Test
    public void systemValues() throws Exception {
        MessageContextImpl mc = fixture.newMessage("GET", "/");
        // Read once, then sleep, so the second read has to give a later time rather than a value
        // kept from the first read.
        mc.getVariable("system.timestamp");
        Thread.sleep(20);
        long before = System.currentTimeMillis();
        assertTrue((long) mc.getVariable("system.timestamp") >= before);
        // The year is compared with the calendar at test time.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (int) mc.getVariable("system.time.year"));
        assertEquals("1.0-SNAPSHOT", mc.getVariable("system.build.releaseid"));
        assertEquals("127.0.0.1", mc.getVariable("system.interface.lo"));
        try {
            // The bindings live on a shared singleton, so the finally block clears them for later
            // tests.
            SystemInfo.INSTANCE.setHybridRuntimeBindings(new HybridRuntimeBindings(
                    Map.of("APIGEE_UUID", "u-1", "POD_NAME", "pod-1", "APIGEE_REGION", "us-east1")));
            // Each system value maps to one binding; system.host and system.pod.name both read
            // POD_NAME.
            assertEquals("u-1", mc.getVariable("system.uuid"));
            assertEquals("pod-1", mc.getVariable("system.host"));
            assertEquals("pod-1", mc.getVariable("system.pod.name"));
            assertEquals("us-east1", mc.getVariable("system.region.name"));
        } finally {
            SystemInfo.INSTANCE.setHybridRuntimeBindings(null);
        }
        // With the bindings cleared, the silent read yields null instead of failing.
        assertNull(mc.getVariableSilently("system.uuid"));
        assertNull(mc.getVariableSilently("system.host"));
        assertNull(mc.getVariableSilently("system.region.name"));
    }

    // propertyset.<set>.<key> and private.propertyset.<set>.<key> go to the installed resolver.
    @Test
    public void propertySetsAndPrivatePropertySets() {
        MessageContextImpl mc = fixture.newMessage("GET", "/");
        Map<String, String> properties = Map.of("limits.max", "10", "secrets.key", "s3cr3t");
        // The resolver is a plain map lookup keyed by what follows the prefix:
        // propertyset.limits.max looks up limits.max.
        mc.setPropertyResolver(properties::get);

        assertEquals("10", mc.getVariable("propertyset.limits.max"));
        assertEquals("s3cr3t", mc.getVariable("private.propertyset.secrets.key"));
        // A key missing from the resolver gives null.
        assertNull(mc.getVariable("propertyset.limits.min"));
        // A private.* name outside the property-set form is an ordinary writable variable.
        assertTrue(mc.setVariable("private.token", "t"));
        assertEquals("t", mc.getVariable("private.token"));
    }

    // AccessEntity.* is set once; vaults.*, scoped variables and client.* are refused; removing from a message
    // that does not exist yet fails quietly.
    @Test
    public void setOnceAndRefusedNames() {
        MessageContextImpl mc = fixture.newMessage("GET", "/");

        // The first value sticks: the second set returns false and first remains, yet removal is
        // allowed.
        assertTrue(mc.setVariable("AccessEntity.App.name", "first"));
        assertFalse(mc.setVariable("AccessEntity.App.name", "second"));
        assertEquals("first", mc.getVariable("AccessEntity.App.name"));
        assertTrue(mc.removeVariable("AccessEntity.App.name"));
        assertNull(mc.getVariable("AccessEntity.App.name"));

        // Writes under vaults.* are refused and nothing is stored.
        assertFalse(mc.setVariable("vaults.main.key", "x"));
        assertNull(mc.getVariable("vaults.main.key"));

        // The scoped map answers only request.verb; while installed it overrides the real verb and
        // blocks writes to it.
        mc.setScopedVariableMap(name -> name.equals("request.verb") ? "SCOPED" : null);
        assertEquals("SCOPED", mc.getVariable("request.verb"));
        assertFalse(mc.setVariable("request.verb", "PUT"));
        // With the map cleared, the message's own verb GET comes back.
        mc.setScopedVariableMap(null);
        assertEquals("GET", mc.getVariable("request.verb"));

        // Both the target response and the client request prefixes return false here.
        assertFalse(mc.removeVariable("target.response.header.X-A"));
        assertFalse(mc.removeVariable("client.request.header.X-A"));
    }

    // header.<name>.<n> (from 1), .values, .values.count, .values.string, headers.names, headers.count.
    @Test
    public void headerIndexAndValuesForms() {
        MessageContextImpl mc = fixture.newMessage("GET", "/");

        // The plain name sets the first value and .2 adds a second.
        assertTrue(mc.setVariable("request.header.Accept", "text/plain"));
        assertTrue(mc.setVariable("request.header.Accept.2", "application/json"));
        // Index 5 would leave a gap after two values and is refused.
        assertFalse(mc.setVariable("request.header.Accept.5", "text/html"));

        assertEquals("text/plain", mc.getVariable("request.header.Accept.1"));
        assertEquals("application/json", mc.getVariable("request.header.Accept.2"));
        // .values lists the values in order, .values.count counts them, and .values.string joins
        // them with commas and no spaces.
        assertEquals(List.of("text/plain", "application/json"), mc.getVariable("request.header.Accept.values"));
        assertEquals(2, (int) mc.getVariable("request.header.Accept.values.count"));
        assertEquals("text/plain,application/json", mc.getVariable("request.header.Accept.values.string"));
        // headers.names is a set, copied to a list to compare with the single name.
        assertEquals(List.of("Accept"), List.copyOf(mc.<java.util.Set<String>>getVariable("request.headers.names")));
        assertEquals(1, (int) mc.getVariable("request.headers.count"));

        // Removing index 1 leaves application/json as the header's first value.
        assertTrue(mc.removeVariable("request.header.Accept.1"));
        assertEquals("application/json", mc.getVariable("request.header.Accept"));
    }
}

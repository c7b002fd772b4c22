/*
 * Builds a route table from the subclass's annotated public methods when the server starts, then
 * serves every request through one root context. Each request goes from handle to dispatch, which
 * finds the handler by exact path and then by HTTP verb, binds its arguments from the query string
 * and invokes it. handle then writes the resulting status and UTF-8 body. The route table is
 * filled only in start, and the server field is shared by start, stop and getAddress under the
 * instance lock.
 */
package com.quavifen.communication;

import com.quavifen.communication.rest.annotations.GET;
import com.quavifen.communication.rest.annotations.POST;
import com.quavifen.communication.rest.annotations.Path;
import com.quavifen.communication.rest.annotations.QueryParam;
import com.quavifen.protocol.http.msg.HTTPResponse;
import com.quavifen.protocol.http.msg.HTTPStatus;
import com.quavifen.protocol.http.msg.HTTPVersion;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the subclass's methods marked {@link GET} or {@link POST} and {@link Path} over HTTP.
 * {@link QueryParam} parameters are bound from the query string. A returned {@link HTTPResponse}
 * is sent as it is, a void method answers an empty 200, and a thrown exception answers 400
 * (IllegalArgumentException) or 500.
 */
public abstract class ApigeeHttpServerBasedAPI {

    // path -> HTTP method -> handler
    private final Map<String, Map<String, Method>> routes = new HashMap<>();
    /**
     * Null before start and again after stop.
     */
    private HttpServer server;

    public synchronized void start(InetSocketAddress address) throws IOException {
        // getMethods yields only public methods, inherited ones included, so a non-public handler
        // is never routed. A method marked with both GET and POST is registered under both verbs.
        // When two methods share a path and verb, the one seen later replaces the other, and
        // getMethods returns methods in no particular order.
        for (Method method : getClass().getMethods()) {
            Path path = method.getAnnotation(Path.class);
            if (path != null) {
                // The path entry is created even for a method with neither GET nor POST, so a
                // request to that path answers 405 rather than 404.
                Map<String, Method> byVerb = routes.computeIfAbsent(path.value(), p -> new HashMap<>());
                if (method.isAnnotationPresent(GET.class)) {
                    byVerb.put("GET", method);
                }
                if (method.isAnnotationPresent(POST.class)) {
                    byVerb.put("POST", method);
                }
            }
        }
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(address, 0);
        // The "/" context receives every path. Matching is exact in dispatch, so "/items" and
        // "/items/" are different routes.
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The address the server is bound to (its real port when started on port 0). */
    public synchronized InetSocketAddress getAddress() {
        // Only valid between start and stop: the server field is null otherwise.
        return server.getAddress();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Closing the exchange in try-with-resources ends it even when dispatch or the write
        // throws.
        try (exchange) {
            HTTPResponse response = dispatch(exchange);
            // A null body and an empty string both become zero bytes.
            byte[] body = response.getBody() == null ? new byte[0] : response.getBody().getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows. A length of 0 would instead
            // mean a chunked body of unknown size.
            exchange.sendResponseHeaders(response.getStatus().getCode(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    private HTTPResponse dispatch(HttpExchange exchange) {
        // getPath is the decoded path without the query, so "/a?x=1" looks up "/a".
        Map<String, Method> byVerb = routes.get(exchange.getRequestURI().getPath());
        if (byVerb == null) {
            return new HTTPResponse(HTTPVersion.HTTP_1_1, HTTPStatus.NOT_FOUND, null);
        }
        // Verbs are compared exactly with "GET" and "POST". Any other verb, such as HEAD, answers
        // 405.
        Method method = byVerb.get(exchange.getRequestMethod());
        if (method == null) {
            return new HTTPResponse(HTTPVersion.HTTP_1_1, HTTPStatus.METHOD_NOT_ALLOWED, null);
        }
        // The raw query is split before decoding, so an encoded "%26" or "%3D" inside a value does
        // not split a pair.
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            QueryParam param = parameters[i].getAnnotation(QueryParam.class);
            // A parameter without QueryParam gets null, and so does an absent query parameter.
            // Every bound value is a String, so a parameter of another type, or a primitive left
            // null, makes invoke throw IllegalArgumentException, which the catch below answers
            // with 400.
            args[i] = param == null ? null : query.get(param.value());
        }
        try {
            Object result = method.invoke(this, args);
            // Anything other than an HTTPResponse, including null from a void method, becomes an
            // empty 200.
            return result instanceof HTTPResponse ? (HTTPResponse) result : new HTTPResponse(HTTPVersion.HTTP_1_1, HTTPStatus.OK, null);
        } catch (InvocationTargetException e) {
            // The handler's own exception is unwrapped, so its type, not the reflection wrapper,
            // picks 400 or 500.
            return error(e.getCause());
        } catch (Exception e) {
            return error(e);
        }
    }

    private static HTTPResponse error(Throwable t) {
        HTTPStatus status = t instanceof IllegalArgumentException ? HTTPStatus.BAD_REQUEST : HTTPStatus.INTERNAL_SERVER_ERROR;
        // The body is the throwable's toString, for example "java.lang.IllegalArgumentException:
        // bad id".
        return new HTTPResponse(HTTPVersion.HTTP_1_1, status, String.valueOf(t));
    }

    // the first value of each query parameter, decoded
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            // For example, "a=1&a=2&b" gives {a=1, b=""}: the first value wins, and a name without
            // '=' gets an empty value. split drops trailing empty pieces.
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                // URLDecoder also turns '+' into a space.
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.putIfAbsent(name, value);
            }
        }
        return query;
    }
}

/*
 * Stand-in for the message processor's HTTP transport, which hands this engine its messages and
 * can't be had here: an in-memory HTTP request or response.
 */
package com.quavifen.transport.stub;

import com.quavifen.flow.message.PayloadParseResultHandler;
import com.quavifen.flow.message.TransportMessage;
import com.quavifen.nio.channels.InputChannel;
import com.quavifen.transport.InputChannelListener;
import com.quavifen.transport.metrics.MessageMetric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.core.MediaType;

public class HttpTransportMessage implements TransportMessage {

    private static final AtomicLong IDS = new AtomicLong();
    private static final String QUERY_PARAM = "queryparam.";

    private final String transportId = "http-" + IDS.incrementAndGet();
    // header names are case-insensitive; each header may have several values
    private final TreeMap<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<>();
    private final HashMap<String, String> properties = new HashMap<>();
    private byte[] content = new byte[0];

    /** A request, e.g. ("GET", "/orders?id=7"). */
    public HttpTransportMessage(String verb, String uri) {
        properties.put("verb", verb);
        setProperty("uri", uri);
    }

    /** A response with the given status. */
    public HttpTransportMessage(int statusCode, String reasonPhrase) {
        properties.put("status.code", String.valueOf(statusCode));
        properties.put("reason.phrase", reasonPhrase);
    }

    private HttpTransportMessage(HttpTransportMessage other, boolean copyPayload) {
        other.headers.forEach((name, values) -> headers.put(name, new ArrayList<>(values)));
        other.queryParams.forEach((name, values) -> queryParams.put(name, new ArrayList<>(values)));
        properties.putAll(other.properties);
        if (copyPayload) {
            content = other.content.clone();
        }
    }

    @Override
    public String getTransportID() {
        return transportId;
    }

    @Override
    public Object getProperty(String name) {
        switch (name) {
            case "querystring":
                return getQueryString();
            case "uri":
                return properties.get("path") == null ? null
                        : properties.get("path") + (queryParams.isEmpty() ? "" : "?" + getQueryString());
            case "queryparams.names":
                return queryParams.keySet();
            case "queryparams.count":
                return queryParams.size();
            default:
                return name.startsWith(QUERY_PARAM) ? getQueryParam(name.substring(QUERY_PARAM.length()))
                        : properties.get(name);
        }
    }

    // <name>, <name>.<n> (from 1), <name>.values, <name>.values.count
    private Object getQueryParam(String name) {
        if (name.endsWith(".values.count")) {
            return queryParamValues(name.substring(0, name.length() - ".values.count".length())).size();
        } else if (name.endsWith(".values")) {
            return queryParamValues(name.substring(0, name.length() - ".values".length()));
        }
        Integer index = indexOf(name);
        List<String> values = queryParamValues(index == null ? name : name.substring(0, name.lastIndexOf('.')));
        int i = index == null ? 1 : index;
        return i >= 1 && i <= values.size() ? values.get(i - 1) : null;
    }

    private List<String> queryParamValues(String name) {
        return queryParams.getOrDefault(name, new ArrayList<>());
    }

    private static Integer indexOf(String name) {
        int dot = name.lastIndexOf('.');
        try {
            return dot == -1 ? null : Integer.valueOf(name.substring(dot + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String getQueryString() {
        StringBuilder query = new StringBuilder();
        queryParams.forEach((name, values) -> values.forEach(value -> query.append(query.length() == 0 ? "" : "&")
                .append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8))));
        return query.toString();
    }

    @Override
    public boolean setProperty(String name, String value) {
        if (name.equals("uri")) {
            int question = value.indexOf('?');
            properties.put("path", question == -1 ? value : value.substring(0, question));
            queryParams.clear();
            if (question != -1) {
                parseQueryString(value.substring(question + 1));
            }
        } else if (name.equals("querystring")) {
            queryParams.clear();
            parseQueryString(value);
        } else if (name.startsWith(QUERY_PARAM)) {
            String param = name.substring(QUERY_PARAM.length());
            Integer index = indexOf(param);
            if (index == null) {
                queryParams.put(param, new ArrayList<>(List.of(value)));
            } else {
                List<String> values = queryParams.computeIfAbsent(param.substring(0, param.lastIndexOf('.')),
                        key -> new ArrayList<>());
                if (index < 1 || index > values.size() + 1) {
                    return false;
                }
                if (index == values.size() + 1) {
                    values.add(value);
                } else {
                    values.set(index - 1, value);
                }
            }
        } else {
            properties.put(name, value);
        }
        return true;
    }

    private void parseQueryString(String query) {
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals == -1 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals == -1 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                queryParams.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }
    }

    @Override
    public boolean removeProperty(String name) {
        if (!name.startsWith(QUERY_PARAM)) {
            return properties.remove(name) != null;
        }
        String param = name.substring(QUERY_PARAM.length());
        Integer index = indexOf(param);
        if (index == null) {
            return queryParams.remove(param) != null;
        }
        List<String> values = queryParamValues(param.substring(0, param.lastIndexOf('.')));
        return index >= 1 && index <= values.size() && values.remove(index - 1) != null;
    }

    @Override
    public Set<String> getHeaderNames() {
        return headers.keySet();
    }

    @Override
    public String[] getHeaderNamesAsArray() {
        return headers.keySet().toArray(new String[0]);
    }

    @Override
    public String getHeader(String headerName) {
        return getHeader(headerName, 1);
    }

    // header values are counted from 1
    @Override
    public String getHeader(String headerName, int index) {
        List<String> values = getHeaders(headerName);
        return index >= 1 && index <= values.size() ? values.get(index - 1) : null;
    }

    @Override
    public List<String> getHeaders(String headerName) {
        return headers.getOrDefault(headerName, new ArrayList<>());
    }

    @Override
    public String getHeadersAsString(String headerName) {
        return headers.containsKey(headerName) ? String.join(",", headers.get(headerName)) : null;
    }

    @Override
    public Object getHeadersAsObject(String headerName) {
        return headers.get(headerName);
    }

    @Override
    public boolean setHeader(String headerName, String headerValue) {
        headers.put(headerName, new ArrayList<>(List.of(headerValue)));
        return true;
    }

    @Override
    public boolean setHeader(String headerName, int index, String headerValue) {
        List<String> values = headers.computeIfAbsent(headerName, key -> new ArrayList<>());
        if (index < 1 || index > values.size() + 1) {
            return false;
        }
        if (index == values.size() + 1) {
            values.add(headerValue);
        } else {
            values.set(index - 1, headerValue);
        }
        return true;
    }

    @Override
    public boolean setHeader(String headerName, Collection<String> headerValues) {
        headers.put(headerName, new ArrayList<>(headerValues));
        return true;
    }

    @Override
    public boolean removeSharedHeader(String headerName) {
        return removeHeader(headerName);
    }

    @Override
    public boolean removeHeader(String headerName) {
        return headers.remove(headerName) != null;
    }

    @Override
    public boolean removeHeader(String headerName, int index) {
        List<String> values = getHeaders(headerName);
        if (index < 1 || index > values.size()) {
            return false;
        }
        values.remove(index - 1);
        if (values.isEmpty()) {
            headers.remove(headerName);
        }
        return true;
    }

    @Override
    public String getTrailersAsString(String trailerName) {
        return null;
    }

    @Override
    public void setContent(InputStream content) {
        try {
            this.content = content.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setContent(InputChannel inputChannel) {
        content = readAll(inputChannel, null);
    }

    @Override
    public void prepareForResponseFlow(InputChannel inputChannel, InputChannelListener inputListener,
                                       MessageMetric metric) {
        content = readAll(inputChannel, metric);
        inputListener.onInputClose();
    }

    // reads the channel to its end, waiting while no bytes are available yet
    private static byte[] readAll(InputChannel inputChannel, MessageMetric metric) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        for (int read = inputChannel.read(buffer); read != -1; read = inputChannel.read(buffer)) {
            if (read == 0) {
                Thread.onSpinWait();
            }
            bytes.write(buffer.array(), 0, buffer.position());
            buffer.clear();
            if (metric != null) {
                metric.addBytesReceived(read);
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void setContent(String content, Charset charset) {
        this.content = content.getBytes(charset);
    }

    @Override
    public InputChannel wrapInputChannel(InputChannel channel) {
        return channel;
    }

    @Override
    public InputStream getContent() {
        return new java.io.ByteArrayInputStream(content);
    }

    @Override
    public String getContentAsString(String charset) {
        return new String(content, Charset.forName(charset));
    }

    @Override
    public long getContentSize() {
        return content.length;
    }

    @Override
    public boolean isGrpc() {
        return false;
    }

    // the whole payload is in memory
    @Override
    public boolean isPayloadParsed() {
        return true;
    }

    @Override
    public boolean parsePayload() {
        return true;
    }

    @Override
    public boolean parsePayload(PayloadParseResultHandler handler) {
        handler.onSuccess();
        return true;
    }

    @Override
    public boolean parsePayload(PayloadParseResultHandler handler, boolean stream, OutputStream outputStream) {
        if (stream) {
            try {
                outputStream.write(content);
            } catch (IOException e) {
                handler.onError(true, e);
                return false;
            }
        }
        handler.onSuccess();
        return true;
    }

    // "type/subtype; name=value; ..." from the Content-Type header
    @Override
    public MediaType getContentType() {
        String header = getHeader("Content-Type");
        if (header == null) {
            return null;
        }
        String[] parts = header.split(";");
        String[] type = parts[0].trim().split("/", 2);
        Map<String, String> parameters = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String[] parameter = parts[i].trim().split("=", 2);
            parameters.put(parameter[0].trim().toLowerCase(), parameter.length > 1 ? parameter[1].trim() : "");
        }
        return new MediaType(type[0], type.length > 1 ? type[1] : null, parameters);
    }

    @Override
    public TransportMessage copy(boolean copyReadPayload) {
        return copy(copyReadPayload, true);
    }

    @Override
    public TransportMessage copy(boolean copyReadPayload, boolean copyPayload) {
        return new HttpTransportMessage(this, copyPayload);
    }

    @Override
    public TransportMessage copyAsResponse(TransportMessage request) {
        return createEmptyResponse();
    }

    @Override
    public TransportMessage createEmptyResponse() {
        return new HttpTransportMessage(200, "OK");
    }

    @Override
    public void validateForMultiValueAndDuplicatesHeaders(Set<String> multiValueHeadersSet,
                                                          Set<String> duplicateHeadersSet) {
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(properties.containsKey("verb")
                ? properties.get("verb") + " " + getProperty("uri")
                : properties.get("status.code") + " " + properties.get("reason.phrase")).append('\n');
        headers.forEach((name, values) -> values.forEach(value -> text.append(name).append(": ").append(value).append('\n')));
        return text.append('\n').append(getContentAsString(StandardCharsets.UTF_8.name())).toString();
    }
}

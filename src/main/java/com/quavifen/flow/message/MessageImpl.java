/*
 * Exposes a transport message through the flow's message and variable interfaces, forwarding
 * header, content and property access to the wrapped TransportMessage. Variable names are routed
 * by form: "content" maps to the body, names starting with "header" are parsed into a header name,
 * an index or a multi-value suffix, "transportid" and "transport.message" return transport fields,
 * and anything else becomes a transport property. Query parameters live as transport properties
 * under "queryparam." keys. A masked copy of the content is cached alongside the message and is
 * cleared whenever the content is replaced. setAsyncContent must run before
 * prepareForResponseFlow, which asserts that the async content exists.
 */
package com.quavifen.flow.message;

import com.quavifen.flow.MutableFlowInfo;
import com.quavifen.flow.VarNameCache;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.internal.AsyncContentImpl;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.nio.channels.ClientInputChannel;
import com.quavifen.nio.channels.InputChannel;
import com.quavifen.transport.InputChannelListener;
import com.quavifen.transport.metrics.MessageMetric;
import com.quavifen.util.Sizable;
import com.quavifen.util.Sizer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MediaType;

/**
 * Implementation of {@link Message} that contains the TransportMessage being used.
 * Delegates service to TransportMessage being used.
 */
public class MessageImpl implements Message, MutableFlowInfo, Serializable, Sizable, InternalMessageWithMaskedContent {

    /** Very verbose messages about message flow execution */
    protected static final Logger LOGGER = LoggerFactory.getLogger("MESSAGING.FLOW.EXECUTION");

    /**
     * Query parameters are read from property keys of the forms queryparam.<name>,
     * queryparam.<name>.<index>, queryparam.<name>.values and queryparam.<name>.values.count, plus
     * the two aggregate keys here.
     */
    private static final String QUERYPARAMS_NAMES = "queryparams.names";
    private static final String QUERYPARAMS_COUNT = "queryparams.count";
    private static final String QUERY_PARAM = "queryparam.";
    private static final String QUERYSTRING = "querystring";
    private static final String HEADERS_NAMES = "headers.names";
    private static final String HEADERS_COUNT = "headers.count";
    private static final String HEADER_PREFIX = "header.";
    private static final String VALUES_SUFFIX = ".values";
    private static final String VALUES_AS_STRING = ".values.string";
    private static final String VALUES_COUNT_SUFFIX = ".values.count";
    private static final long serialVersionUID = 8282688154626390989L;

    private final TransportMessage transportMessage;
    private AsyncContentImpl content;

    /**
     * The cache is not serialized, so it is null after deserialization; volatile makes a value set
     * on one thread visible to readers on others.
     */
    private transient volatile String maskedContent;

    public MessageImpl(TransportMessage transportMessage) {
        this.transportMessage = transportMessage;
    }

    /**
     * To be used cautiously.
     */
    @Override
    public TransportMessage getTransportMessage() {
        return transportMessage;
    }

    @Override
    public boolean setHeader(String name, Object value) {
        // A null value is passed on as null rather than as the string "null".
        return transportMessage.setHeader(name, value == null ? null : value.toString());
    }

    @Override
    public boolean setHeader(String name, int index, Object value) {
        return transportMessage.setHeader(name, index, value == null ? null : value.toString());
    }

    @Override
    public boolean setHeaderWithMultipleValues(String name, Collection<String> headerValues) {
        return transportMessage.setHeader(name, headerValues);
    }

    @Override
    public Set<String> getHeaderNames() {
        return transportMessage.getHeaderNames();
    }

    @Override
    public String getHeader(String headerName) {
        return transportMessage.getHeader(headerName);
    }

    @Override
    public String getHeader(String headerName, int index) {
        return transportMessage.getHeader(headerName, index);
    }

    @Override
    public List<String> getHeaders(String headerName) {
        return transportMessage.getHeaders(headerName);
    }

    @Override
    public String getHeadersAsString(String headerName) {
        return transportMessage.getHeadersAsString(headerName);
    }

    @Override
    public Object getHeadersAsObject(String headerName) {
        return transportMessage.getHeadersAsObject(headerName);
    }

    @Override
    public boolean removeSharedHeader(String headerName) {
        return transportMessage.removeSharedHeader(headerName);
    }

    @Override
    public boolean removeHeader(String headerName) {
        return transportMessage.removeHeader(headerName);
    }

    @Override
    public boolean removeHeader(String headerName, int index) {
        return transportMessage.removeHeader(headerName, index);
    }

    @Override
    public String getContent() {
        // Decoded with the charset named in Content-Type, or UTF-8 when none is given.
        return transportMessage.getContentAsString(getCharset());
    }

    @Override
    public InputStream getContentAsStream() {
        return transportMessage.getContent();
    }

    @Override
    public void setContent(InputStream inStream) {
        transportMessage.setContent(inStream);
        // Replacing the body invalidates any masked copy, so stale masked text is never returned
        // for new content.
        maskedContent = null;
    }

    @Override
    public void setContent(String content) {
        // Encoding uses the same charset that getContent decodes with, so a set followed by a get
        // returns the same text.
        transportMessage.setContent(new ByteArrayInputStream(content.getBytes(Charset.forName(getCharset()))));
        maskedContent = null;
    }

    @Override
    public AsyncContent setAsyncContent(ExecutionContext ectx, MessageContext mctx) {
        // Request flow runs on the client connection, response flow on the target connection.
        Connection connection = ectx.isRequestFlow() ? mctx.getClientConnection() : mctx.getTargetConnection();
        if (connection == null) {
            // Fallback to the client connection when none is set.
            connection = mctx.getClientConnection();
        }
        content = new AsyncContentImpl(connection.getExecutor());
        return content;
    }

    @Override
    public void prepareForResponseFlow() {
        assert content != null;
        // The async content object is passed for both constructor arguments.
        ClientInputChannel clientInputChannel = new ClientInputChannel(content, content);
        // The transport may wrap the channel; use the plain one if it doesn't.
        InputChannel wrappedChannel = transportMessage.wrapInputChannel(clientInputChannel);
        InputChannel ic = wrappedChannel != null ? wrappedChannel : clientInputChannel;
        // The listener ignores all input events, so timeouts and errors on this channel are not
        // reported through it.
        transportMessage.prepareForResponseFlow(ic, new DummyInputListener(), new MessageMetric());
    }

    @Override
    public String getIdentifier() {
        return Message.class.getSimpleName();
    }

    @Override
    public <T> T getValue(String name, MessageContext unusedMessageContext) {
        // Because the test below matches the bare prefix "header", the names "headers.count" and
        // "headers.names" are also routed to getHeaderValue.
        if ("content".equals(name)) {
            return (T) getContent();
        } else if ("transportid".equals(name)) {
            return (T) transportMessage.getTransportID();
        } else if (name.startsWith("header")) {
            return (T) getHeaderValue(name);
        } else if (name.equals("transport.message")) {
            return (T) transportMessage;
        }
        // Every other name is looked up as a transport property; the message context argument is
        // not used.
        return (T) transportMessage.getProperty(name);
    }

    @Override
    public <T> T getVariable(String name) {
        return getValue(name, null);
    }

    @Override
    public boolean setValue(String name, Object value, MessageContext messageContext) {
        return setVariable(name, value);
    }

    @Override
    public boolean removeValue(String name) {
        return removeVariable(name);
    }

    @Override
    public boolean setVariable(String name, Object value) {
        boolean ok;
        // Null handling differs by target: headers and content receive "", while a property
        // receives String.valueOf(null), which is the text "null".
        if (name.startsWith(HEADER_PREFIX)) {
            ok = setHeaderValue(name, value != null ? String.valueOf(value) : "");
        } else if (name.equals("content")) {
            setContent(value != null ? String.valueOf(value) : "");
            ok = true;
        } else {
            ok = transportMessage.setProperty(name, String.valueOf(value));
        }

        // The level check avoids building the log arguments when fine logging is off.
        if (LOGGER.atFine().isEnabled()) {
            LOGGER.debug("%s.setVariable(%s, %s) = %s", transportMessage, name, value, ok);
        }
        return ok;
    }

    @Override
    public boolean removeVariable(String name) {
        boolean ok;
        if (name.startsWith(HEADER_PREFIX)) {
            ok = removeHeaderValue(name);
        } else if (name.equals("content")) {
            // Removing the content leaves an empty body instead of no body, and it also clears the
            // masked copy.
            setContent(new ByteArrayInputStream(new byte[0]));
            ok = true;
        } else {
            ok = transportMessage.removeProperty(name);
        }

        if (LOGGER.atFine().isEnabled()) {
            LOGGER.debug("%s.removeVariable(%s) = %s", transportMessage, name, ok);
        }
        return ok;
    }

    @Override
    public int getQueryParamsCount() {
        Integer paramsCount = (Integer) transportMessage.getProperty(QUERYPARAMS_COUNT);
        // A missing count property reads as 0.
        return paramsCount != null ? paramsCount : 0;
    }

    @Override
    public Set<String> getQueryParamNames() {
        return (Set<String>) transportMessage.getProperty(QUERYPARAMS_NAMES);
    }

    @Override
    public int getQueryParamValuesCount(String queryParamName) {
        Integer valuesCount = (Integer) transportMessage.getProperty(QUERY_PARAM + queryParamName + VALUES_COUNT_SUFFIX);
        return valuesCount != null ? valuesCount : 0;
    }

    @Override
    public String getQueryParam(String queryParamName) {
        return (String) transportMessage.getProperty(QUERY_PARAM + queryParamName);
    }

    @Override
    public String getQueryParam(String queryParamName, int index) {
        // For example, getQueryParam("id", 2) reads the property "queryparam.id.2".
        return (String) transportMessage.getProperty(getQueryParamPrefix(queryParamName) + index);
    }

    @Override
    public List<String> getQueryParams(String queryParamName) {
        return (List<String>) transportMessage.getProperty(QUERY_PARAM + queryParamName + VALUES_SUFFIX);
    }

    @Override
    public String getQueryParamsAsString(String queryParamName) {
        List<String> values = getQueryParams(queryParamName);
        // The values ["a", "b"] give "a,b"; a missing or empty list gives null.
        return values == null || values.isEmpty() ? null : String.join(",", values);
    }

    @Override
    public boolean setQueryParam(String name, Object value) {
        return transportMessage.setProperty(QUERY_PARAM + name, String.valueOf(value));
    }

    @Override
    public boolean setQueryParam(String name, int index, Object value) {
        return transportMessage.setProperty(getQueryParamPrefix(name) + index, String.valueOf(value));
    }

    @Override
    public void setQueryParamWithMultipleValues(String name, Collection<String> values) {
        // Only the queryparam.<name> key is removed first. The values are then written to indexed
        // keys starting at 1: ["x", "y"] for "id" set queryparam.id.1=x and queryparam.id.2=y.
        removeQueryParam(name);
        int i = 1;
        for (String value : values) {
            transportMessage.setProperty(getQueryParamPrefix(name) + (i++), value);
        }
    }

    @Override
    public boolean removeQueryParam(String queryParamName) {
        return transportMessage.removeProperty(QUERY_PARAM + queryParamName);
    }

    @Override
    public boolean removeQueryParam(String queryParamName, int index) {
        return transportMessage.removeProperty(getQueryParamPrefix(queryParamName) + index);
    }

    public long getObjectSize() {
        return Sizer.INSTANCE.getSize(transportMessage);
    }

    public boolean isDistributed() {
        return true;
    }

    private String getQueryParamPrefix(String queryParamName) {
        StringBuilder paramPrefix = new StringBuilder();
        paramPrefix.append(QUERY_PARAM).append(queryParamName).append('.');
        return paramPrefix.toString();
    }

    private String getCharset() {
        MediaType contentType = getTransportMessage().getContentType();
        String charset = null;
        if (contentType != null) {
            charset = contentType.getParameters().get("charset");
        }
        if (charset != null) {
            // Strips one leading and one trailing double quote, so a quoted utf-8 charset
            // parameter becomes utf-8.
            charset = charset.replaceAll("^\"|\"$", "");
        } else {
            charset = "UTF-8";
        }
        return charset;
    }

    private Object getHeaderValue(String name) {
        if (name.equals(HEADERS_COUNT)) {
            return getHeaderNames().size();
        } else if (name.equals(HEADERS_NAMES)) {
            return getHeaderNames();
        } else if (name.startsWith(HEADER_PREFIX)) {
            name = VarNameCache.sliceAfterFirstDot(name);

            // After the prefix is removed, the last dot decides the form; a name with no dot is
            // read as a plain header.
            int dot = name.lastIndexOf('.');
            if (dot == -1) {
                return transportMessage.getHeader(name);
            }

            // The three multi-value suffixes are tested before the numeric index; for example,
            // "Accept.values.count" returns getHeaders("Accept").size().
            if (name.endsWith(VALUES_AS_STRING)) {
                name = name.substring(0, name.length() - VALUES_AS_STRING.length());
                return getHeadersAsString(name);
            }

            if (name.endsWith(VALUES_COUNT_SUFFIX)) {
                name = name.substring(0, name.length() - VALUES_COUNT_SUFFIX.length());
                return getHeaders(name).size();
            }

            if (name.endsWith(VALUES_SUFFIX)) {
                name = name.substring(0, name.length() - VALUES_SUFFIX.length());
                return getHeaders(name);
            }

            String suffix = name.substring(dot + 1);
            String prefix = name.substring(0, dot);

            try {
                // "Accept.2" reads getHeader("Accept", 2); a suffix that is not a number falls
                // through, so the whole dotted name is used as the header name.
                int index = Integer.parseInt(suffix);
                return transportMessage.getHeader(prefix, index);
            } catch (NumberFormatException e) {
                // fall through
            }

            // in case this is header.Set-Cookie etc.
            return transportMessage.getHeader(name);
        }
        // Reached for names that start with "header" but not with "header.", such as "headerX".
        return null;
    }

    private boolean setHeaderValue(String name, String value) {
        // Names are parsed on the last dot: "header.Accept" sets Accept, "header.Accept.1" sets
        // index 1 of Accept, and "header.X.Y" sets the header named "X.Y".
        name = name.substring(HEADER_PREFIX.length());

        int dot = name.lastIndexOf('.');
        if (dot == -1) {
            return transportMessage.setHeader(name, value);
        }

        String suffix = name.substring(dot + 1);
        String prefix = name.substring(0, dot);

        try {
            int index = Integer.parseInt(suffix);
            return transportMessage.setHeader(prefix, index, value);
        } catch (NumberFormatException e) {
            // fall through
        }

        // in case this is header.Set-Cookie etc.
        return transportMessage.setHeader(name, value);
    }

    /**
     * Uses the same last-dot parsing as setHeaderValue, but for removal.
     */
    private boolean removeHeaderValue(String name) {
        name = name.substring(HEADER_PREFIX.length());

        int dot = name.lastIndexOf('.');
        if (dot == -1) {
            return removeHeader(name);
        }

        String suffix = name.substring(dot + 1);
        String prefix = name.substring(0, dot);

        try {
            int index = Integer.parseInt(suffix);
            return transportMessage.removeHeader(prefix, index);
        } catch (NumberFormatException e) {
            // fall through
        }

        // in case this is header.Set-Cookie etc.
        return transportMessage.removeHeader(name);
    }

    @Override
    public void setMaskedContent(String maskedContent) {
        // The value is kept until the next setContent call clears it.
        this.maskedContent = maskedContent;
    }

    @Override
    public String getMaskedContent() {
        return maskedContent;
    }

    /**
     * A no-op listener for the response flow; isRequest returns false to mark the response side.
     */
    private static class DummyInputListener implements InputChannelListener {

        public void onInputTimeout() {
        }

        public void onInputException(Exception ex) {
        }

        public void onInputClose() {
        }

        public boolean isRequest() {
            return false;
        }
    }
}

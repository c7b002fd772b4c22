/*
 * Fault wraps a throwable with a category and subcategory and derives three values from it when it
 * is built: a name, a reason, and a fully qualified reason. The name is the last dot-separated
 * segment of an UncheckedException code. The reason is the throwable's message. The fully
 * qualified reason comes from the exception itself. getValue exposes these values, plus an
 * optional attribute map, as variables under the "fault" identifier. The static factories fix the
 * category and accept attributes either as a map or as alternating key/value strings. The response
 * status, the proxy-error flag and the attributes remain mutable after construction.
 */
package com.quavifen.flow;

import com.quavifen.flow.message.MessageContext;
import com.quavifen.kernel.exceptions.spi.UncheckedException;
import com.quavifen.transport.http.ResponseStatusCode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Fault implements FlowInfo {

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    /**
     * The four fixed names are checked before the attribute map, so an attribute stored as "name"
     * or "reason" can never be read back here. Unknown names, or a fault with no attributes, yield
     * null. The cast is unchecked, so a caller asking for the wrong T fails with
     * ClassCastException where it assigns the result.
     */
    @Override
    public <T> T getValue(String name, MessageContext unusedMessageContext) {

        Object value;
        if ("category".equals(name))  // $(fault.category)
            value = category;
        else if ("subcategory".equals(name)) // $(fault.subcategory)
            value = subCategory;
        else if ("name".equals(name)) // $(fault.name)
            value = this.name;
        else if ("reason".equals(name)) // $(fault.reason)
            value = reason;
        else
            value = ((attributes != null) ? attributes.get(name) : null);

        return (T)value;
    }

    public enum FailureSource {
        CLIENT, TARGET
    }

    public enum FailureOperation {
        CONNECT, HEALTHCHECK, READ, REQUEST, WRITE
    }

    public enum FailureReason {
        BROKEN_PIPE,
        CONNECT_TIMEOUT,
        CONNECTION_REFUSED,
        CONNECTION_RESET_BY_PEER,
        CONTENT_LENGTH_REQUIRED,
        CONTENT_NOT_IN_GZIP_FORMAT,
        HOST_NOT_REACHABLE,
        HTTPS_REQUEST_OVER_HTTP,
        INCORRECT_HEADER_CHECK,
        TIMEOUT,
        UNEXPECTED_EOF,
        METHOD_NOT_ALLOWED
    }

    public enum Category {
        Messaging, Step, Transport, System, Target
    }

    private final Throwable exception;
    private static final String IDENTIFIER = "fault";
    private static final String UNEXPECTED = "Unexpected";
    /**
     * A fault reports internal server error unless setResponseStatus replaces it.
     */
    private ResponseStatusCode responseStatus = ResponseStatusCode.INTERNAL_SERVER_ERROR;
    private final Category category;
    private final String subCategory;
    private final String name;
    private final String reason;
    private final String fullyQualifiedReason;
    /**
     * Defaults to false until setProxyError is called.
     */
    private boolean isProxyError;
    private Map<String, Object> attributes;

    /**
     * Creating a {@link Fault} from a throwable cause
     */
    public Fault(Category category, String subCategory, Throwable exception) {
        // The exception must not be null, because its message is read unconditionally while the
        // reason is derived.
        this.exception = exception;
        this.category = category;
        this.subCategory = subCategory;
        this.name = getFaultNameFromCause(exception);
        this.reason = getFaultReasonFromCause(exception);
        this.fullyQualifiedReason = getFullyQualifiedReasonFromCause(exception).orElse(null);
    }

    /**
     * Derive the value of "fault.name" from the cause of the fault, if unable to derive, a default
     * value of "Unexpected" is returned.

     * @param cause - the cause of the fault
     */
    private String getFaultNameFromCause(Throwable cause) {
        // Only UncheckedException carries a code. For example, a code of "a.b.StepFailed" gives
        // the name "StepFailed", while a code with no dot is used whole. Any other throwable is
        // named "Unexpected".
        if (cause instanceof UncheckedException) {
            String errorCode = ((UncheckedException)cause).getCode();
            int indexOfLastDot = errorCode.lastIndexOf(".");
            return (indexOfLastDot == -1) ? errorCode : errorCode.substring(indexOfLastDot + 1);
        }
        return UNEXPECTED;
    }

    /**
     * Derive the value of "fault.reason" from the cause of the fault, if unable to derive,
     * a default value of null is returned.
     * @param cause - the cause of this fault
     */
    private String getFaultReasonFromCause(Throwable cause) {
        // Null whenever the throwable was created without a message.
        return cause.getMessage();
    }

    /**
     * Derive the value of "fullyQualifiedReason" from the cause of the fault
     * @param cause - the cause of the fault
     */
    private Optional<String> getFullyQualifiedReasonFromCause(Throwable cause) {
        // Non-UncheckedException causes have no fully qualified reason, so getFullyQualifiedReason
        // returns an empty Optional for them.
        if (cause instanceof UncheckedException) {
            return ((UncheckedException)cause).getFaultReason();
        }
        return Optional.empty();
    }

    public Category getCategory() {
        return category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    public Optional<String> getFullyQualifiedReason() {
        return Optional.ofNullable(fullyQualifiedReason);
    }

    public void setProxyError(boolean isProxyError) {
        this.isProxyError = isProxyError;
    }

    public boolean isProxyError() {
        return isProxyError;
    }

    public Throwable getException() {
        return exception;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Stores the caller's map by reference, so later addAttribute calls write into that same map.
     * Passing null clears all attributes.
     */
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Creates a HashMap on first use, so a fault built without attributes can still collect them.
     * A repeated key overwrites the earlier value.
     */
    public void addAttribute(String key, Object value) {
        if(this.attributes == null) {
            this.attributes = new HashMap<String, Object>();
        }
        this.attributes.put(key, value);
    }

    /**
     * Every factory funnels into this method, which builds the fault and then attaches the
     * attributes, which may be null.
     */
    public static Fault newFault(Category category, String subcategory, Throwable ex, Map<String, Object> attributes) {
        Fault fault = new Fault(category, subcategory, ex);
        fault.setAttributes(attributes);
        return fault;
    }

    public static Fault newFault(Category category, String subcategory, Throwable ex) {
        return newFault(category, subcategory, ex, null);
    }

    public static Fault newTransportFault(String subcategory, Throwable ex) {
        return newFault(Category.Transport, subcategory, ex, null);
    }

    public static Fault newTransportFault(String subcategory, Throwable ex, Map<String, Object> attributes) {
        return newFault(Category.Transport, subcategory, ex, attributes);
    }

    /**
     * The strings are read as key, value, key, value; getAsMap turns them into the attribute map.
     */
    public static Fault newTransportFault(String subcategory, Throwable ex, String... attributes) {
        return newFault(Category.Transport, subcategory, ex, getAsMap(attributes));
    }

    public static Fault newStepFault(String subcategory, Throwable ex) {
        return newFault(Category.Step, subcategory, ex, null);
    }

    public static Fault newStepFault(String subcategory, Throwable ex, Map<String, Object> attributes) {
        return newFault(Category.Step, subcategory, ex, attributes);
    }

    public static Fault newStepFault(String subcategory, Throwable ex, String... attributes) {
        return newFault(Category.Step, subcategory, ex, getAsMap(attributes));
    }

    public static Fault newMessagingFault(String subcategory, Throwable ex) {
        return newFault(Category.Messaging, subcategory, ex, null);
    }

    public static Fault newMessagingFault(String subcategory, Throwable ex, Map<String, Object> attributes) {
        return newFault(Category.Messaging, subcategory, ex, attributes);
    }

    public static Fault newMessagingFault(String subcategory, Throwable ex, String... attributes) {
        return newFault(Category.Messaging, subcategory, ex, getAsMap(attributes));
    }

    /**
     * Null input gives a null map and an empty array gives an empty map. The loop stops at length
     * - 1, so an odd trailing key is dropped: ("host","h1","port") yields {host=h1}. Later
     * duplicates overwrite earlier ones.
     */
    private static Map<String, Object> getAsMap(String[] attributes) {
        Map<String, Object> attributesAsMap = null;
        if (attributes != null) {
            attributesAsMap = new HashMap<String, Object>();
            for(int i=0; i<attributes.length - 1; i+=2) {
                attributesAsMap.put(attributes[i], attributes[i+1]);
            }
        }
        return attributesAsMap;
    }

    public ResponseStatusCode getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(ResponseStatusCode httpResponseStatus) {
        this.responseStatus = httpResponseStatus;
    }
}

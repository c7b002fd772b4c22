package com.quavifen.messaging.config.beans;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * What a debug session masks in its traces.
 * <ul>
 * <li>variables: flow variables by name; among them request.header.NAME and response.header.NAME
 * also mask those headers, and request.queryparam.NAME that query parameter in URIs and query
 * strings.</li>
 * <li>request, response and error fields: the names of the JSON fields, XML elements and form
 * fields to mask in the payloads of request, response and error messages.</li>
 * </ul>
 */
public class DebugMaskDataConfigurationBean {

    private final Set<String> variables;
    private final Set<String> requestFields;
    private final Set<String> responseFields;
    private final Set<String> errorFields;

    public DebugMaskDataConfigurationBean(Collection<String> variables, Collection<String> requestFields,
                                          Collection<String> responseFields, Collection<String> errorFields) {
        this.variables = new HashSet<>(variables);
        this.requestFields = new HashSet<>(requestFields);
        this.responseFields = new HashSet<>(responseFields);
        this.errorFields = new HashSet<>(errorFields);
    }

    public Set<String> getVariables() {
        return variables;
    }

    public Set<String> getRequestFields() {
        return requestFields;
    }

    public Set<String> getResponseFields() {
        return responseFields;
    }

    public Set<String> getErrorFields() {
        return errorFields;
    }
}

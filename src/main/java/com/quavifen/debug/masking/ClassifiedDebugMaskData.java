/*
 * Sorts a mask configuration's variables by prefix into query-parameter names and request and
 * response header names, stripping the prefix. Variables with any other prefix are ignored. Query
 * names keep their exact case.
 */
package com.quavifen.debug.masking;

import com.quavifen.messaging.config.beans.DebugMaskDataConfigurationBean;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The query parameters and the request and response headers among the variables a session masks.
 */
public class ClassifiedDebugMaskData {

    static final String QUERY_PARAM_PREFIX = "request.queryparam.";
    static final String REQUEST_HEADER_PREFIX = "request.header.";
    static final String RESPONSE_HEADER_PREFIX = "response.header.";

    private final Set<String> queryParams = new HashSet<>();
    // header names are case-insensitive: kept in lower case
    private final Set<String> requestHeaders = new HashSet<>();
    private final Set<String> responseHeaders = new HashSet<>();

    /**
     * For example, "request.header.Authorization" becomes "authorization" and
     * "request.queryparam.Token" becomes "Token".
     */
    ClassifiedDebugMaskData(DebugMaskDataConfigurationBean config) {
        for (String variable : config.getVariables()) {
            if (variable.startsWith(QUERY_PARAM_PREFIX)) {
                queryParams.add(variable.substring(QUERY_PARAM_PREFIX.length()));
            } else if (variable.startsWith(REQUEST_HEADER_PREFIX)) {
                // Locale.ROOT keeps locale-specific case rules, such as the Turkish dotless i,
                // from changing names. Lookups lower their argument the same way.
                requestHeaders.add(variable.substring(REQUEST_HEADER_PREFIX.length()).toLowerCase(Locale.ROOT));
            } else if (variable.startsWith(RESPONSE_HEADER_PREFIX)) {
                responseHeaders.add(variable.substring(RESPONSE_HEADER_PREFIX.length()).toLowerCase(Locale.ROOT));
            }
        }
    }

    /** The names of the query parameters to mask. */
    public Set<String> getQueryParams() {
        // The live set, not a copy: a caller that changes it changes this object.
        return queryParams;
    }

    public boolean includesRequestHeader(String name) {
        // A null name throws NullPointerException.
        return requestHeaders.contains(name.toLowerCase(Locale.ROOT));
    }

    public boolean includesResponseHeader(String name) {
        return responseHeaders.contains(name.toLowerCase(Locale.ROOT));
    }
}

/*
 * Holds an immutable HTTP response whose version, status and body are set once in the constructor
 * and read back through getters.
 */
package com.quavifen.protocol.http.msg;

/**
 * An HTTP response: version, status and body.
 */
public class HTTPResponse {

    private final HTTPVersion version;
    private final HTTPStatus status;
    private final String body;

    /**
     * No argument is checked, so any of them may be null.
     */
    public HTTPResponse(HTTPVersion version, HTTPStatus status, String body) {
        this.version = version;
        this.status = status;
        this.body = body;
    }

    public HTTPVersion getVersion() {
        return version;
    }

    public HTTPStatus getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}

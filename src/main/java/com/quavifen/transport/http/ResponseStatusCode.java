/*
 * Pairs each status constant with its numeric code and reason phrase, fixed when the constant is
 * built and exposed read-only through two getters.
 */
package com.quavifen.transport.http;

/**
 * HTTP response status codes.
 */
public enum ResponseStatusCode {
    INTERNAL_SERVER_ERROR(500, "Internal Server Error");

    private final int code;
    private final String reasonPhrase;

    ResponseStatusCode(int code, String reasonPhrase) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
    }

    public int getCode() {
        return code;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}

/*
 * Lists the response statuses in use, each with its numeric code, e.g. NOT_FOUND gives 404.
 */
package com.quavifen.protocol.http.msg;

public enum HTTPStatus {
    OK(200),
    BAD_REQUEST(400),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    INTERNAL_SERVER_ERROR(500);

    private final int code;

    HTTPStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

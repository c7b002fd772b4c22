/*
 * Names the single HTTP version a response can carry.
 */
package com.quavifen.protocol.http.msg;

public enum HTTPVersion {
    HTTP_1_1
}

package com.quavifen.flow.message;

/**
 * The messages a message context holds, by the leg of the flow they belong to.
 */
public enum FlowContext {
    PROXY_REQUEST,
    TARGET_REQUEST,
    TARGET_RESPONSE,
    PROXY_RESPONSE
}

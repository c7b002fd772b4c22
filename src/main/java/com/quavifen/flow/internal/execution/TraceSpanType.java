package com.quavifen.flow.internal.execution;

/**
 * The spans a message context keeps for distributed tracing.
 */
public enum TraceSpanType {
    REQUEST,
    GOTO,
    EXECUTION
}

package com.quavifen.flow.execution;

/**
 * What the flow does after an execution.
 */
public enum Action {
    /**
     * What the flow does next; ErrorHandler.onException answers with one of these.
     */
    CONTINUE,
    PAUSE,
    ABORT
}

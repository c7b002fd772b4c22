/*
 * Gives access to a message's execution context and internal message context, and lets a caller
 * flag whether a step is pending.
 */
package com.quavifen.flow;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.internal.execution.InternalMessageContext;

public interface MessageFlow {
    ExecutionContext getExecutionContext();

    InternalMessageContext getContext();

    void setPendingStep(boolean b);
}

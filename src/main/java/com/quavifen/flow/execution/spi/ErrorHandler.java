package com.quavifen.flow.execution.spi;

import com.quavifen.flow.execution.Action;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.message.MessageContext;

/**
 * Implemented by an {@link Execution} that handles its own failures.
 */
public interface ErrorHandler {

    /**
     * Told of the exception the execution threw; CONTINUE ignores it, otherwise it becomes a fault.
     */
    Action onException(MessageContext messageContext, ExecutionContext executionContext, Throwable exception);

    /**
     * Told once the failure of the execution was added as a fault.
     */
    void onFault(MessageContext messageContext, ExecutionContext executionContext);
}

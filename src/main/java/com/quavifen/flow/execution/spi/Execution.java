/*
 * A single flow step: it runs against the message and the execution context and returns an
 * ExecutionResult describing its outcome.
 */
package com.quavifen.flow.execution.spi;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;

/**
 * A step of a message flow.
 */
public interface Execution {

    ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext);
}

package com.quavifen.flow.internal.execution.spi;

import com.quavifen.flow.execution.spi.Execution;

/**
 * Marks the executions that belong to the flow engine itself.
 */
public interface InternalExecution extends Execution {
}

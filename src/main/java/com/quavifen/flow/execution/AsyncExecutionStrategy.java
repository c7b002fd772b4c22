/*
 * Runs each step synchronously on the calling thread through AsyncExecutionTask and turns the
 * outcome into an ExecutionResult through AsyncExecutionResultHandler. The private constructor
 * leaves INSTANCE as the single instance.
 */
package com.quavifen.flow.execution;

import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.execution.util.BreakFlow;
import com.quavifen.flow.internal.execution.InternalExecutionContext;
import com.quavifen.flow.internal.execution.InternalMessageContext;

public class AsyncExecutionStrategy extends AbstractAsyncExecutionStrategy {
    public static final AsyncExecutionStrategy INSTANCE = new AsyncExecutionStrategy();

    private AsyncExecutionStrategy() {
    }

    @Override
    public ExecutionResult execute(Execution execution, InternalMessageContext messageContext, InternalExecutionContext executionContext) {
        // BreakFlow pauses before any task is built, so the resume index is not advanced and no
        // metrics are recorded.
        if (execution == BreakFlow.INSTANCE) {
            return ExecutionResult.PAUSE; // we pause the current flow
        }
        // Records the step's class type as a diagnostic before it runs, so the value is present
        // even when the step fails.
        messageContext.putDiagnostic("lastAsyncStep", getClassType(execution.getClass()));

        final AsyncExecutionResultHandler asyncExecutionResultHandler = new AsyncExecutionResultHandler(execution, messageContext, executionContext);
        Action action;
        try {

            final ExecutionResult executionResult = new AsyncExecutionTask(execution,
                    messageContext,
                    executionContext).call();

            // A result carrying a cause goes to onError even though call() returned normally.
            if (executionResult.getCause() == null) {
                action = asyncExecutionResultHandler.onSuccess(executionResult);
            } else {
                action = asyncExecutionResultHandler.onError(executionResult.getCause());
            }

        } catch (Exception e) {
            // Exceptions rethrown by handleException, those raised before the post-client flow,
            // land here.
            action = asyncExecutionResultHandler.onError(e);
        }
        // CONTINUE and any other action besides ABORT and PAUSE become SUCCESS.
        switch (action) {
            case ABORT:
                return ExecutionResult.ABORT;
            case PAUSE:
                return ExecutionResult.PAUSE;
            default:
                return ExecutionResult.SUCCESS;
        }
    }
}

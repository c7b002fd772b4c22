/*
 * Runs one execution step and turns its outcome into a flow action. AsyncExecutionTask runs the
 * step and records per-step and server latency metrics in a finally block; it rethrows failures,
 * or swallows them once the message flow has reached the post-client flow.
 * AsyncExecutionResultHandler maps the returned ExecutionResult, or a Throwable, to an Action,
 * recording errors or faults on the execution context and dispatching execution points when a
 * debug context is present. AsyncTaskResultHandler is a thread-pool callback that runs a caller's
 * callback for a submitted task and then resumes the execution context, with a fault on error or
 * cancellation.
 */
package com.quavifen.flow.execution;

import com.quavifen.flow.Fault;
import com.quavifen.flow.FlowException;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.PredefinedVariables;
import com.quavifen.flow.debug.points.ExecutionPoint;
import com.quavifen.flow.execution.spi.ErrorHandler;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.execution.spi.FaultDetailsSetter;
import com.quavifen.flow.execution.steps.AnalyticsStepExecutionFlowInfo;
import com.quavifen.flow.internal.execution.InternalExecutionContext;
import com.quavifen.flow.internal.execution.InternalMessageContext;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.kernel.exceptions.spi.UncheckedException;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.nio.NIOSelector;
import com.quavifen.nio.handlers.NIOThread;
import com.quavifen.server.metrics.NamedExecution;
import com.quavifen.server.metrics.identifiers.LatencyTimerIdentifier;
import com.quavifen.server.metrics.service.ServerMetricsService;

/**
 * Shared helpers for asynchronous execution strategies.
 */
public abstract class AbstractAsyncExecutionStrategy extends ExecutionStrategy {

    /**
     * Shared by all nested classes; fine-level entries trace debug dispatch and faults that an
     * error handler chose to ignore.
     */
    private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");

    /**
     * Maps one step's outcome to an Action: onSuccess for a result without a cause, onError for a
     * thrown exception or a result carrying a cause, and cancelled for a cancelled task.
     */
    static class AsyncExecutionResultHandler {
        private final Execution execution;
        private final MessageContext messageContext;
        private final InternalExecutionContext executionContext;

        AsyncExecutionResultHandler(Execution  execution,
                                    MessageContext messageContext, final InternalExecutionContext executionContext) {
            this.executionContext = executionContext;
            this.execution = execution;
            this.messageContext = messageContext;
        }

        /**
         * Resumes the context with a fault built from ASYNC_TASK_CANCELLED, and always reports
         * ABORT.
         */
        public Action cancelled() {
            final FlowException exception = new FlowException(ErrorCodes.ASYNC_TASK_CANCELLED);
            executionContext.resume(Fault.newMessagingFault("Execution", exception));
            return Action.ABORT;
        }

        public Action onError(Throwable ex) {
            logger.atFine().log("AsyncExecution failed unexpectedly with message : %s", ex.getMessage());


            // Executions implementing FaultDetailsSetter can attach details to the wrapped
            // exception before any error handler sees the fault.
            final Fault fault = Fault.newMessagingFault("Execution", ex);
            if (execution instanceof FaultDetailsSetter) {
                ((FaultDetailsSetter)execution).setFaultDetails(messageContext, executionContext, fault.getException());
            }
            // The debug point is dispatched with ABORT before the error handler runs, so it
            // reports ABORT even when the handler later returns CONTINUE.
            if (executionContext.getDebugContext() != null) {
                logger.atFine().log("Async execution onError() dispatching to debug");
                ((MessageContextImpl) messageContext).dispatchToDebugService(new ExecutionPoint(execution,
                        ((MessageContextImpl)messageContext).getSavedTreeExpression(),
                        true,
                        ExecutionResult.ABORT,
                        null));
            }
            // ABORT is the default; only an execution that is also an ErrorHandler gets a chance
            // to change it.
            Action action = Action.ABORT;
            if (execution instanceof ErrorHandler) {
                action = invokeErrorHandler((ErrorHandler)execution, messageContext, executionContext, fault);
            }
            // CONTINUE means the handler absorbed the fault, so it is logged but never added to
            // the context.
            if (action == Action.CONTINUE) {
                logger.atFine().log("AsyncExecutionStrategy.execute() : Ignoring the fault %s caused by execution %s since it has been handled",
                        fault.getName(), execution.getClass().getSimpleName());
            } else {

                // The guard keeps the same fault from being recorded twice on the context.
                if (!isFaultAdded(executionContext, fault)) {
                    executionContext.addFault(fault);
                }
                // This overload without the fault argument runs only after the fault has been
                // recorded.
                if (execution instanceof ErrorHandler) {
                    invokeErrorHandler((ErrorHandler)execution, messageContext, executionContext);
                }
            }

            return action;
        }

        /**
         * A result marks the context as errored when it is unsuccessful or asks to abort, even
         * though it arrived through the success path; the returned Action is the result's own.
         */
        public Action onSuccess(ExecutionResult executionResult) {
            if (!executionResult.isSuccess() || executionResult.getAction() == Action.ABORT) {
                executionContext.setError(executionResult);
            }
            if (executionContext.getDebugContext() != null) {
                InternalMessageContext imc = (InternalMessageContext)messageContext;
                logger.atFine().log("Async execution completed, success = %b, dispatching to debug",
                        executionResult.isSuccess());
                ExecutionPoint ep = new ExecutionPoint(execution,
                        imc.getSavedTreeExpression(),
                        true,
                        executionResult,
                        null);
                // Paused results are not dispatched to the debug service.
                if (executionResult != ExecutionResult.PAUSE) {
                    imc.dispatchToDebugService(ep);
                }
            }
            return executionResult.getAction();
        }
    }

    /**
     * Wraps one run of a step; constructing it already advances the context's resume index, so
     * each instance should be called exactly once.
     */
    static class AsyncExecutionTask {
        private final Execution execution;
        private final InternalMessageContext messageContext;
        private final InternalExecutionContext executionContext;

        LatencyTimerIdentifier latencyTimerIdentifier;
        private final ServerMetricsService serverMetricsService;

        AsyncExecutionTask(Execution  execution, InternalMessageContext messageContext, final InternalExecutionContext executionContext) {
            this.execution = execution;
            this.messageContext = messageContext;
            this.executionContext = executionContext;
            // Named executions key their latency timer by type; any other execution uses its
            // toString().
            if(execution instanceof NamedExecution) {
                this.latencyTimerIdentifier = LatencyTimerIdentifier.policyLatencyTimer(((NamedExecution)execution).getType());
            } else {
                this.latencyTimerIdentifier = LatencyTimerIdentifier.policyLatencyTimer(execution.toString());
            }

            this.serverMetricsService = messageContext.getService(ServerMetricsService.class);
            executionContext.incResumeIndex();
        }

        /**
         * The finally block always records latency, including on timeout, exception and early
         * return.
         */
        public ExecutionResult call() throws Exception {
            long wallStart = System.nanoTime();
            // Starts as SUCCESS so the finally block has a value to test when execute() throws
            // before assigning it.
            ExecutionResult result = ExecutionResult.SUCCESS;


            String flowName = null;
            FlowState flowState = null;
            String policyName = null;
            String policyType = null;
            AnalyticsStepExecutionFlowInfo analyticsStepExecutionFlowInfo = null;
            try {
                // A timed-out flow skips the step entirely and reports SUCCESS.
                if (messageContext.getMessageFlow().executionHasTimedOut()) {
                    logger.atFine().log("Message context %s has timed out.", messageContext);
                    return ExecutionResult.SUCCESS;
                }

                if (execution instanceof NamedExecution) {
                    NamedExecution namedExecution = (NamedExecution) execution;
                    policyName = namedExecution.getName();
                    policyType = namedExecution.getType();

                    // Analytics flow info is read only for named executions; when present, the
                    // step is first reported as pending with its start time.
                    analyticsStepExecutionFlowInfo = (AnalyticsStepExecutionFlowInfo) messageContext.getReadOnlyCopy(AnalyticsStepExecutionFlowInfo.IDENTIFIER);

                    if (analyticsStepExecutionFlowInfo != null) {
                        flowName = analyticsStepExecutionFlowInfo.getFlowName();
                        flowState = analyticsStepExecutionFlowInfo.getFlowState();

                        executionContext.getMetrics().onPendingStep(flowState, flowName, policyName, policyType, wallStart);
                    }
                }

                messageContext.setLoggingContext();
                result = execution.execute(messageContext, executionContext);
                return result;
            } catch (UncheckedException e) {

                logException(e);

                return handleException(messageContext, e);
            } catch (Exception e) {

                logger.atSevere().withCause(e).log("Exception caught");
                return handleException(messageContext, e);
            } finally {
                NIOSelector selector = NIOThread.currentSelector();
                if (selector != null) {
                    // not in application threads
                    selector.updateAsyncTime(wallStart);
                }
                // The duration covers the whole call, including the analytics lookup and any
                // exception handling.
                final long durationInNanos = System.nanoTime() - wallStart;
                if (execution instanceof NamedExecution) {
                    // The variable name is the policy name between the predefined prefix and
                    // suffix, so a policy named "A" gets prefix + "A" + suffix holding the
                    // nanoseconds.
                    messageContext.setVariableSilently(PredefinedVariables.STEP_TIME_TAKEN_VAR_PREFIX + policyName + PredefinedVariables.STEP_TIME_TAKEN_VAR_SUFFIX, durationInNanos);
                    // A paused step gets no completed-step metric here; it only stays reported as
                    // pending.
                    if (analyticsStepExecutionFlowInfo != null && result != ExecutionResult.PAUSE) {
                        executionContext.getMetrics().onStep(flowState, flowName, policyName, policyType, durationInNanos);
                    }
                    serverMetricsService.getCurrent().addPolicyLatencyCounter(latencyTimerIdentifier,
                            getLabels(messageContext, policyName), durationInNanos);
                } else {
                    serverMetricsService.getCurrent().addLatencyCounter(latencyTimerIdentifier, durationInNanos);
                }
            }
        }

        /**
         * Non-silent exceptions are logged at severe; silent ones are logged at severe too when
         * caused by a NullPointerException, and otherwise at fine with stack printing switched on.
         */
        private void logException(UncheckedException e) {
            boolean needLog = ((!e.isSilent()) || (e.getCause() instanceof NullPointerException));

            if (needLog) {
                logger.atSevere().withCause(e).log("Exception caught with message: %s", e.getMessage());
            } else {
                logger.atFine().withCause(e.setPrintStack(true)).log();
            }
        }

        /**
         * Once the flow has reached the post-client flow, a failure turns into SUCCESS; before
         * that, it is rethrown to the caller.
         */
        private ExecutionResult handleException(MessageContext messageContext, Exception e) throws Exception {
            if (((MessageContextImpl)messageContext).getMessageFlow().hasReachedPostClientFlow()) {
                logger.atFine().withCause(e).log("IGNORING the exception at state %s.",
                        ((MessageContextImpl)messageContext).getMessageFlow().getState());
                return ExecutionResult.SUCCESS;
            }
            throw e;
        }
    }

    /**
     * Thread-pool callback for a task submitted with a caller callback; every path ends by
     * resuming the execution context exactly once.
     */
    static class AsyncTaskResultHandler implements com.quavifen.threadpool.Callback<Object> {
        private final Runnable task;
        private final Callback callback;
        private final Object handback;
        private InternalExecutionContext executionContext;

        AsyncTaskResultHandler(InternalExecutionContext executionContext, Runnable task,
                               Callback callback, Object handback) {
            this.executionContext = executionContext;
            this.task = task;
            this.callback = callback;
            this.handback = handback;
        }

        @Override
        public void onSuccess(Object result) {
            try {
                // A callback exception becomes a fault on the context, and resume() still runs in
                // finally.
                callback.callback(task, handback);
            } catch (Exception ex) {
                executionContext.addFault(Fault.newMessagingFault("Execution", ex));
            } finally {
                executionContext.resume();
            }
        }

        @Override
        public void onError(Throwable ex) {
            // On task failure the caller's callback is not invoked; the context resumes with the
            // failure as its fault.
            executionContext.resume(Fault.newMessagingFault("Execution", ex));
        }

        @Override
        public void cancelled() {
            final FlowException exception = new FlowException(ErrorCodes.ASYNC_TASK_CANCELLED);
            executionContext.resume(Fault.newMessagingFault("Execution", exception));
        }

    }


}

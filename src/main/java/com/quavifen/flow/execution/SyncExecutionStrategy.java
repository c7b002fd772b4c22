/*
 * Runs one Execution synchronously through execute0, which times it, turns any throwable into a
 * fault or an error-handler decision, and records latency metrics in its finally block. execute
 * then records a diagnostic and, when a debug context is present, hands debug points to the
 * message flow. INSTANCE is shared, and the class declares no fields of its own, so all per-call
 * state lives in the message and execution contexts passed in.
 */
package com.quavifen.flow.execution;

import com.quavifen.flow.Fault;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.MessageFlowImpl;
import com.quavifen.flow.PredefinedVariables;
import com.quavifen.flow.debug.points.ExecutionPoint;
import com.quavifen.flow.execution.spi.ErrorHandler;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.execution.steps.AnalyticsStepExecutionFlowInfo;
import com.quavifen.flow.internal.execution.InternalExecutionContext;
import com.quavifen.flow.internal.execution.InternalMessageContext;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.server.metrics.NamedExecution;
import com.quavifen.server.metrics.identifiers.LatencyTimerIdentifier;
import com.quavifen.server.metrics.service.ServerMetricsService;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

public final class SyncExecutionStrategy extends ExecutionStrategy {

  private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");
  /**
   * One shared instance serves every call; nothing here is kept between calls.
   */
  public static final SyncExecutionStrategy INSTANCE = new SyncExecutionStrategy();

  @Override
  public ExecutionResult execute(Execution execution, InternalMessageContext messageContext, InternalExecutionContext executionContext) {
    // Everything below runs only after execute0 has returned, including after its metrics have
    // been written in finally.
    ExecutionResult result = execute0(execution, messageContext, executionContext);

    // The diagnostic is recorded for every step, including failures that execute0 turned into
    // ABORT or SUCCESS.
    messageContext.putDiagnostic("lastSyncStep", getClassType(execution.getClass()));

    if (executionContext.getDebugContext() != null) {
      logger.atFine().log("Dispatching to debug");

      MessageFlowImpl messageFlow = messageContext.getMessageFlow();
      // The point captures the result and the variable access list as they are now, before the
      // pending debug points are dispatched.
      ExecutionPoint ep = new ExecutionPoint(execution, messageContext.getSavedTreeExpression(), true, result, messageFlow.getVariableAccessList());
      messageFlow.dispatchDebugPointsToDebugService();
        // A PAUSE result, as BreakFlow returns, does not send this ExecutionPoint, though the
        // pending points were still dispatched above.
        if (result != ExecutionResult.PAUSE) {
            messageFlow.dispatchToDebugService(ep);
        }
    }

    return result;
  }

  private ExecutionResult execute0(Execution execution, InternalMessageContext messageContext, InternalExecutionContext executionContext) {

    /*
     * In this function, we execute the execution and handle
     * any runtime faults thrown by it. This function also
     * updates the metrics for policy & flow.
     */

    final Stopwatch stopwatch = Stopwatch.createStarted();
    final long systemNanoStart = System.nanoTime();
    long duration = -1;
    // This stays null when execute throws, so the PAUSE check in finally is false on every failure
    // path.
    ExecutionResult result = null;
    try {
          result = execution.execute(messageContext, executionContext);
          if (logger.atFine().isEnabled()) {
            logger.atFine().log("SyncExecutionResult(%s) = %s", getExecutionName(execution), result.getAction());
          }

          // A non-success or ABORT result is recorded as the context error but still returned
          // unchanged to the caller.
          if (!result.isSuccess() || result.getAction() == Action.ABORT) {
            executionContext.setError(result);
          }

          return result;
    } catch (Throwable ex) {
        // Only a NullPointerException gets an info-level log with its stack trace; other
        // throwables get just a fine-level message.
        if(ex instanceof NullPointerException)
            logger.atInfo().withCause(ex).log("SyncExecution failed ");

        logger.atFine().log("SyncExecution failed with message : %s", ex.getMessage());

        // Once the flow is past the post-client point, exceptions are swallowed as SUCCESS: no
        // fault is added and no handler runs, but finally still records metrics.
        if (messageContext.getMessageFlow().hasReachedPostClientFlow()) {
          logger.atFine().withCause(ex).log("IGNORING the exception at state %s.", messageContext.getMessageFlow().getState());
          return ExecutionResult.SUCCESS;
        }

        Fault fault = Fault.newMessagingFault("Execution", ex);
        // ABORT is the default; only an execution that is also an ErrorHandler can change it.
        Action action = Action.ABORT;
        if (execution instanceof ErrorHandler) {
          action = invokeErrorHandler((ErrorHandler) execution, messageContext, executionContext, fault);
        }

        // CONTINUE from the handler turns the failure into SUCCESS without adding the fault.
        if (action == Action.CONTINUE) {
          if (logger.atFine().isEnabled()) {
            logger.atFine().log("SyncExecutionStrategy.execute : Ignoring the fault %s caused by execution %s since it has been handled", fault.getName(),
                execution.getClass().getSimpleName());
          }
          return ExecutionResult.SUCCESS;
        }

        // The fault is added only when isFaultAdded does not already report it, so no duplicate is
        // stored.
        if (!isFaultAdded(executionContext, fault)) {
          executionContext.addFault(fault);
        }

        // After the fault is in the context, an ErrorHandler is called again through the overload
        // without the fault, and ABORT follows.
        if (execution instanceof ErrorHandler) {
          invokeErrorHandler((ErrorHandler) execution, messageContext, executionContext);
        }

        return ExecutionResult.ABORT;

      } finally {

        final ServerMetricsService serverMetricsService = messageContext.getService(ServerMetricsService.class);
        LatencyTimerIdentifier latencyTimerIdentifier = null;
        // Duration is in nanoseconds, so a 3 ms step records 3000000.
        duration = stopwatch.stop().elapsed(TimeUnit.NANOSECONDS);
        if (execution instanceof NamedExecution) {

          final NamedExecution namedExecution = (NamedExecution) execution;
          final String policyName = namedExecution.getName();
          final String policyType = namedExecution.getType();

          // Only a paused named step saves its System.nanoTime start, under an internal variable
          // built from a fixed prefix, the policy name and ".timeStarted".
          if(result != null && result == ExecutionResult.PAUSE) {
            messageContext.setInternalVariable("apigee.metrics.policy." + policyName + ".timeStarted", systemNanoStart);
          }

          // The step's time variable name is prefix + policy name + suffix, and its value is the
          // nanosecond duration.
          messageContext.setVariableSilently(PredefinedVariables.STEP_TIME_TAKEN_VAR_PREFIX + policyName + PredefinedVariables.STEP_TIME_TAKEN_VAR_SUFFIX, duration);
          latencyTimerIdentifier = LatencyTimerIdentifier.policyLatencyTimer(policyType);

          final AnalyticsStepExecutionFlowInfo analyticsStepExecutionFlowInfo = (AnalyticsStepExecutionFlowInfo) messageContext.getReadOnlyCopy(AnalyticsStepExecutionFlowInfo.IDENTIFIER);

          // Without step flow info stored under "currentstep", onStep is skipped, but the server
          // latency counter below is still added.
          if (analyticsStepExecutionFlowInfo != null) {
            String flowName = analyticsStepExecutionFlowInfo.getFlowName();
            FlowState flowState = analyticsStepExecutionFlowInfo.getFlowState();
            executionContext.getMetrics().onStep(flowState, flowName, policyName, policyType, duration);
          }
          serverMetricsService.getCurrent().addPolicyLatencyCounter(latencyTimerIdentifier, getLabels(messageContext, policyName), duration);

        } else {
          // Unnamed executions are timed under their toString, so instances with equal toString
          // share one timer.
          latencyTimerIdentifier = LatencyTimerIdentifier.policyLatencyTimer(execution.toString());
          serverMetricsService.getCurrent().addLatencyCounter(latencyTimerIdentifier, duration);
        }

      }

  }
}

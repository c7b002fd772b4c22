/*
 * Drives one message through its flow decision trees, handing each result of the evaluator to the
 * right handler until the flow ends or pauses. `resume` loops on `evaluator.evaluate` and treats
 * the result by kind. Flow infos are recorded on the message context, gotos move to another tree
 * and report the change, returns pop a shared-flow frame, and executions run through a sync or
 * async strategy. An `InvokeFlow` result saves the current `FlowContext` on a stack capped at ten
 * frames, and popping the frame restores that context and publishes timing metrics. While a debug
 * context exists, variable accesses and flow infos are buffered and sent to `DebugService` as
 * debug points; errors unwind the stack and move the flow to `ERROR` or `ABORT`.
 */
package com.quavifen.flow;

import com.quavifen.debug.DebugContext;
import com.quavifen.debug.DebugService;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.debug.spi.Point;
import com.quavifen.decisiontree.DecisionTree;
import com.quavifen.expressions.Expression;
import com.quavifen.flow.debug.points.ConditionPoint;
import com.quavifen.flow.debug.points.DebugMaskPoint;
import com.quavifen.flow.debug.points.ErrorPoint;
import com.quavifen.flow.debug.points.ExecutionPoint;
import com.quavifen.flow.debug.points.FlowCalloutPoint;
import com.quavifen.flow.debug.points.FlowInfoPoint;
import com.quavifen.flow.debug.points.FlowPausedPoint;
import com.quavifen.flow.debug.points.FlowResumedPoint;
import com.quavifen.flow.debug.points.FlowReturnPoint;
import com.quavifen.flow.debug.points.GotoPoint;
import com.quavifen.flow.debug.points.StateChangePoint;
import com.quavifen.flow.debug.results.VariableAccess;
import com.quavifen.flow.evaluation.FlowContext;
import com.quavifen.flow.evaluation.FlowEvaluator;
import com.quavifen.flow.exception.ExecutionFlowInfo;
import com.quavifen.flow.execution.Action;
import com.quavifen.flow.execution.AsyncExecutionStrategy;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionContextImpl;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.ExecutionStrategy;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.SyncExecutionStrategy;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.execution.spi.StrategySelector;
import com.quavifen.flow.execution.util.Goto;
import com.quavifen.flow.execution.util.InvokeFlow;
import com.quavifen.flow.execution.util.Return;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.flow.statistics.FlowMetrics;
import com.quavifen.jsonparser.JSONUtil;
import com.quavifen.kernel.exceptions.spi.UncheckedException;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.server.metrics.identifiers.ApplicationIdentifier;
import com.quavifen.server.metrics.service.ServerMetricsService;
import com.quavifen.transport.timer.ExpiryTimer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * Represents a flow execution instance
 *
 */
public class MessageFlowImpl implements MessageFlow {
  private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");

  /**
   * Substituted by `resume` when evaluation throws, so the failure goes through the normal execute
   * path. Running it throws a `RuntimeException` with a generic message, and `toString` gives the
   * text that `resume` logs.
   */
  private static final Execution NON_RECOVERABLE_ERROR =
      new Execution() {
        @Override
        public ExecutionResult execute(
            MessageContext messageContext, ExecutionContext executionContext) {
          throw new RuntimeException("There was a severe error in the flow processing");
        }

        @Override
        public String toString() {
          return "Error in flow engine";
        }
      };

  /**
   * Variables whose names start with this prefix are left out of the variable-access records sent
   * to the debugger, like private-prefixed names and `PrivateVariableValue` values.
   */
  private static final String VAULTS = "vaults.";
  private final MessageContextImpl messageContext;
  private final ExecutionContextImpl executionContext;
  private final FlowEvaluator evaluator;
  private FlowContext flowContext;
  /**
   * Becomes true once any installed or reached context is in `PROXY_POST_RESP_SENT`, and nothing
   * in this class sets it back to false.
   */
  private boolean reachedPostClientFlow = false;
  /**
   * The state the flow was in when `onError` saw the first fault; null until then.
   */
  private FlowState errorSourceState;
  private boolean faultRecordAdded = false;
  private final ServerMetricsService serverMetricsService;

  public FlowEvaluator getEvaluator() {
    return evaluator;
  }

  /**
   * The message context is cast to `MessageContextImpl`, so any other implementation fails here
   * with `ClassCastException`. The flow registers itself on the context and starts in `REQ_START`
   * before the info variables are published.
   */
  public MessageFlowImpl(FlowEvaluator evaluator, MessageContext messageContext) {
    this.messageContext = (MessageContextImpl) messageContext;
    this.executionContext = new ExecutionContextImpl(this);
    this.evaluator = evaluator;
    this.messageContext.setMessageFlow(this);
    this.serverMetricsService =
        this.messageContext.getService(ServerMetricsService.class);
    evaluator.setState(this, FlowState.REQ_START);

    // Must be created before `initExecutionFlow`, which calls `handleInitialization` on this
    // handler.
    distributedTraceHandler = new DistributedTraceHandler(this.messageContext);
    initExecutionFlow();
  }

  /* The execution that paused the flow; cleared once a step completes
   * without pausing. */
  private volatile Execution lastExecution;

  /**
   * `dispatchDebugPointsOnResume` reads this value to build the `ExecutionPoint` for the step that
   * paused.
   */
  @VisibleForTesting
  protected void setLastExecution(Execution lastExecution) {
    this.lastExecution = lastExecution;
  }

  /**
   * Exposes the execution flow info, with its metrics, as flow variables.
   */
  private void initExecutionFlow() {
    // The same info object is published under both the deprecated identifier and the current one;
    // only the current identifier also gets a read-only copy.
    ExecutionFlowInfo executionFlowInfo = new ExecutionFlowInfo();
    FlowMetrics metrics = this.executionContext.getMetrics();
    executionFlowInfo.setFlowMetrics(metrics);
    messageContext.setVariable(ExecutionFlowInfo.DEPRECATED_IDENTIFIER, executionFlowInfo);
    messageContext.setVariableAndReadOnlyCopy(ExecutionFlowInfo.IDENTIFIER, executionFlowInfo);
    distributedTraceHandler.handleInitialization();
  }

  /*
   * Set when a step paused the flow and the end of that step has not
   * been recorded yet.
   */
  private boolean pendingStep = false;

  @Override
  public void setPendingStep(boolean  stepPending) {
    this.pendingStep = stepPending;
  }

  @Override
  public MessageContextImpl getContext() {
    return messageContext;
  }

  @Override
  public ExecutionContextImpl getExecutionContext() {
    return executionContext;
  }

  /**
   * Re-attaches the debug listener whenever a non-null context is installed, for example the
   * caller context restored by `popFlowContext`. A null context, as set by `pushFlowContext`,
   * skips the listener, and `checkIsInPostClientFlow` tolerates it.
   */
  public void setFlowContext(FlowContext flowContext) {
    this.flowContext = flowContext;
    // check if a flow context is available when debug is already enabled
    if (flowContext != null) {
      onDebugEnabled(isDebugEnabled());
    }

    checkIsInPostClientFlow();
  }

  public FlowContext getFlowContext() {
    return flowContext;
  }

  /* Names of the flow hooks already executed, so that each one runs only once */
  private Set<String> executedFlowHooks;

  /**
   * Returns false and records the hook on its first call, and returns true on every later call
   * with the same name. For example, "A" gives false, then true. The set is created lazily with
   * room for four names.
   */
  public boolean flowHookExecuted(final String flowHook) {
    if (executedFlowHooks == null) {
      executedFlowHooks = new HashSet<>(4);
    }
    if (executedFlowHooks.contains(flowHook)) {
      logger.atFine().log("Duplicate call to %s", flowHook);
      return true;
    }
    executedFlowHooks.add(flowHook);
    return false;
  }

  /**
   * `invokeFlow` refuses a call once ten frames are already on the stack, so the eleventh nested
   * shared flow produces a `STACK_OVERFLOW` fault.
   */
  private static final int MAX_STACK_DEPTH = 10;
  private static final boolean abortIfErrorHandlingFails = true;

  /**
   * `push` adds at the front, so iteration visits the newest frame first, and each older name is
   * prepended. For pushes A, B, C, the visit order C, B, A builds "C", then "B->C", then
   * "A->B->C". An empty stack gives null.
   */
  private String getStackTrace() {
    String stackTrace = null;
    for (StackFrame frame : flowStack) {
      if (stackTrace == null) {
        stackTrace = frame.invokeFlow.getDisplayName();
      } else {
        stackTrace = frame.invokeFlow.getDisplayName() + "->" + stackTrace;
      }
    }
    return stackTrace;
  }

  /**
   * Static cache shared by all flows, mapping an execution class to the strategy derived from its
   * `IOIntensive` annotation. It is filled only for classes that are not `StrategySelector`s,
   * outside the post-response state.
   */
  private static final Map<Class<? extends Execution>, Strategy>
      CLASS_EXEC_STRATEGY_MAP = new ConcurrentHashMap<>();

  /**
   * Has three outcomes: an overflow fault when the stack is full, entering the destination tree
   * when it exists, or a `SHARED_FLOW_NOT_FOUND` fault unless the call is marked
   * `continueOnError`. In that last case a missing tree is skipped silently.
   */
  public void invokeFlow(InvokeFlow invokeFlow) {
    logger.atFine().log("Invoke Flow %s", invokeFlow.getName());
    if (flowStack.size() >= MAX_STACK_DEPTH) {
      FlowException ex =
          new FlowException(ErrorCodes.STACK_OVERFLOW, this.getStackTrace());
      invokeSharedFlowError(ex);
    } else {
      DecisionTree invokedFlowDecisionTree = invokeFlow.getDestinationTree();
      if (invokedFlowDecisionTree != null) {
        // The caller context is saved before `goTo`, because `pushFlowContext` clears the current
        // context and `goTo` then installs the shared flow's context.
        pushFlowContext(invokeFlow);
        evaluator.goTo(this, invokedFlowDecisionTree);
      } else {
        if (!invokeFlow.continueOnError()) {
          FlowException ex =
              new FlowException(
                  ErrorCodes.SHARED_FLOW_NOT_FOUND, invokeFlow.getDisplayName());
          invokeSharedFlowError(ex);
        }
      }
    }
  }

  /**
   * A fault raised while the flow is in the post-client state is only logged. In any other state
   * it is wrapped as a messaging fault and added to the execution context, which the error
   * handling later reads.
   */
  private void invokeSharedFlowError(FlowException ex) {
    boolean inPostClientFlow = getStackTopState() == FlowState.PROXY_POST_RESP_SENT;
    if (inPostClientFlow) {
      logger.atFine().log(
          "A fault occurred while attempting to execute a shared flow in the POST_CLIENT_FLOW %s",
          ex.getMessage());
    } else {
      Fault fault = Fault.newMessagingFault("Execution", ex);
      executionContext.addFault(fault);
    }
  }

  /**
   * The order is: debug callout point, then `pushFlow` on the invocation, then a frame holding the
   * caller context and start time. Finally the current context is cleared so the evaluator's
   * `goTo` installs the shared flow's own context.
   */
  private void pushFlowContext(InvokeFlow invokeFlow) {
    if (this.isDebugEnabled()) {
      dispatchToDebugService(new FlowCalloutPoint(invokeFlow.getDisplayName()));
    }
    invokeFlow.pushFlow(this);
    StackFrame stackFrame = new StackFrame(this.getFlowContext(), invokeFlow);
    flowStack.push(stackFrame);
    this.setFlowContext(null);
  }

  /**
   * Metrics are published and `popFlow` runs before the saved context is checked; a null saved
   * context then throws `IllegalStateException`. Popping an empty deque throws
   * `NoSuchElementException`. Restoring through `setFlowContext` re-attaches the debug listener
   * and re-checks the post-client state.
   */
  private void popFlowContext() {
    StackFrame stackFrame = flowStack.pop();
    updateMetrics(stackFrame);
    FlowContext flowContext = stackFrame.flowContext;
    stackFrame.invokeFlow.popFlow(this);

    logger.atFine().log("PopFlowContext %s", flowContext);
    if (flowContext == null) {
      throw new IllegalStateException("Unexpected end of FlowContext Stack");
    }
    if (this.isDebugEnabled()) {
      dispatchToDebugService(new FlowReturnPoint(stackFrame.invokeFlow.getDisplayName()));
    }
    this.setFlowContext(flowContext);
  }

  /**
   * The elapsed time is nanoseconds from push to pop. A flow-hook metric is published only when
   * the invocation carries a hook name other than `NO_FLOW_HOOK`. A shared-flow metric, labelled
   * with the display name and revision, is published for every pop.
   */
  private void updateMetrics(StackFrame stackFrame) {
    InvokeFlow invokeFlow = stackFrame.invokeFlow;
    ApplicationIdentifier identifier =
        messageContext.getIdentifier().getApplicationIdentifier();

    long executionTime = stackFrame.executionTime();

    // publish the metrics
    if (invokeFlow.getFlowHookName() != InvokeFlow.NO_FLOW_HOOK) {

      ImmutableMap<String, String> labels =
          ImmutableMap.of(
              "proxy_name",
              identifier.getTag("proxy"),
              "proxy_revision",
              identifier.getTag("revision"),
              "name",
              invokeFlow.getFlowHookName());

      // add to the metrics
      serverMetricsService
          .getCurrent()
          .flowHookComplete(identifier, labels, executionTime);
    }
    ImmutableMap<String, String> labels =
        ImmutableMap.of(
            "proxy_name",
            identifier.getTag("proxy"),
            "proxy_revision",
            identifier.getTag("revision"),
            "name",
            invokeFlow.getDisplayName(),
            "revision",
            invokeFlow.getRevision());

    serverMetricsService.getCurrent().sharedFlowComplete(identifier, labels, executionTime);
  }

  /**
   * One frame per active shared-flow call: the context to restore on return, the invocation, and
   * its start time from `System.nanoTime`.
   */
  private static final class StackFrame {
    private final FlowContext flowContext;
    private final InvokeFlow invokeFlow;
    private final long startNano;

    public StackFrame(FlowContext flowContext, InvokeFlow invokeFlow) {
      this.flowContext = flowContext;
      this.invokeFlow = invokeFlow;
      this.startNano = System.nanoTime();
    }

    long executionTime() {
      return System.nanoTime() - startNano;
    }
  }

  /**
   * Used as a stack through `push` and `pop` at the front, so `getFirst` is the most recently
   * invoked shared flow.
   */
  private ArrayDeque<StackFrame> flowStack = new ArrayDeque<>(4);

  /**
   * Pops every invoked shared flow, returning to the outermost flow context.
   */
  public void unwindFlowStack() {
    while (!flowStack.isEmpty()) {
      popFlowContext();
    }
  }

  /**
   * True only while `resume` runs; the `finally` block resets it even when `resume` throws.
   */
  private boolean executing = false;

  public boolean isExecuting() {
    return executing;
  }

  /**
   * The last expression reported by the debug listener. `execute` saves it on the message context,
   * so a resumed paused step can be reported with its condition.
   */
  private Expression currentTreeExpression;

  /**
   * A timeout needs all four conditions: the current state allows timeouts, the timer is enabled
   * and expired, and the flow is not already in error handling, so an error flow is never cut
   * short this way.
   */
  public boolean executionHasTimedOut() {
    final ExpiryTimer timer = messageContext.getExpiry();
    final boolean canTimeOut = FlowState.canTimeOut(flowContext.getState());
    if (canTimeOut && timer.isEnabled() && !executionContext.isErrorFlow() && timer.isExpired()) {
      logger.atFine().log("API timed out %s", messageContext);
      return true;
    }
    return false;
  }

  /**
   * Runs steps until the evaluator returns null, a step pauses, or a goto reaches `END`.
   * Afterwards, any state other than `END` means the flow is paused and will be resumed by a later
   * call.
   */
  public void resume() {
    executing = true;
    boolean continueProcessing = true;
    try {
      dispatchDebugPointsOnResume();
      getExecutionContext().getMetrics().completePendingStep();
      // If the flow was paused, record the end of the pending step
      if (pendingStep == true) {
          messageContext.addStepEndExecutionData(messageContext.getErrorMessage() == null, "messageFlowImpl.resume");
          pendingStep = false;
      } 
      messageContext.setLoggingContext();

      do {
        if (isDebugEnabled()) {
          dispatchDebugPointsToDebugService();
        }
        // On timeout the flow is moved to the `API_TIMEOUT` tree through `onGoto`, and the
        // evaluation just below already runs in that tree.
        if (executionHasTimedOut()) {
          logger.atFine().log("Switch to API_TIMEOUT mc=%s", messageContext);
          switchTo(FlowState.API_TIMEOUT);
        }
        Object evaluationResult;
        try {
          // An evaluator failure does not leave the loop. It is logged at most once a second and
          // replaced by `NON_RECOVERABLE_ERROR`, which goes through the execution branch below.
          evaluationResult = evaluator.evaluate(this);
        } catch (RuntimeException rex) {
          logger
              .atSevere()
              .atMostEvery(1, TimeUnit.SECONDS)
              .withCause(rex)
              .log("Encountered a non recoverable error: %s", messageContext.getDataProviderDiagnostic());
          evaluationResult = NON_RECOVERABLE_ERROR;
        }
        ExecutionResult executionResult = null;
        logger.atFine().log("Flow evaluated to %s", evaluationResult);
        // Null means the current tree has nothing more to run; the flow stops without reaching
        // `END` and counts as paused.
        if (evaluationResult == null) {
          continueProcessing = false;
        } else if (evaluationResult instanceof FlowInfo) {
          messageContext.addFlowInfo((FlowInfo) evaluationResult);
        } else if (evaluationResult instanceof FlowInfoSet) {
          FlowInfoSet flowInfoSet = (FlowInfoSet) evaluationResult;
          for (FlowInfo flowInfo : flowInfoSet.getAll()) {
            messageContext.addFlowInfo(flowInfo);
          }
        } else if (evaluationResult instanceof Goto) {
          Goto gotoInstruction = (Goto) evaluationResult;
          onGoto(gotoInstruction);
          // Only a goto that lands on `END` runs the completion listeners and ends the loop.
          if (getState() == FlowState.END) {
            logger.atFine().log("Flow Completed. Calling onCompletion");
            onCompletion();
            continueProcessing = false;
          }
        } else if (evaluationResult instanceof Return) {
          logger.atFine().log("Return from Flow %s", evaluationResult);
          popFlowContext();
        } else if (evaluationResult instanceof Execution) {
          logger.atFine().log("Executing %s", evaluationResult);
          lastExecution = (Execution) evaluationResult;
          executionResult = execute(lastExecution);
          Action action = executionResult.getAction();
          logger.atFine().log("Action of the execution %s : %s", evaluationResult, action);
          // A paused step resumes the flow later, so stop processing here.
          if (action == Action.PAUSE) {
            pendingStep = true;
            continueProcessing = false;
          } else {
            lastExecution = null;
            messageContext.addStepEndExecutionData(
              executionResult == ExecutionResult.SUCCESS,
              "messageFlowImpl.resume");
          }
        }
        // A step's result may itself be a shared-flow invocation. It is handled after the branch,
        // so the next evaluation starts in the shared flow's tree. In the non-execution branches
        // `executionResult` stays null and this check is false.
        if (executionResult instanceof InvokeFlow) {
          invokeFlow((InvokeFlow) executionResult);
        }
      } while (continueProcessing);
    } catch (Exception ex) {
      logger.atSevere().withCause(ex).log("Exception while evaluating message flow");
      // Before rethrowing, an internal flag that is set to TRUE is reset to false.
      if (Boolean.TRUE.equals(
          messageContext.getInternalVariable("internal.variable.mp.activeOpenCount"))) {
        messageContext.setInternalVariable("internal.variable.mp.activeOpenCount", false);
      }
      throw ex;
    } finally {
      executing = false;
      // Every non-null fault becomes a `Fault_i` diagnostic, where `i` is its position in the
      // list. Nulls still advance the counter, so faults [f0, null, f2] give `Fault_0` and
      // `Fault_2`.
      if (executionContext.getFaults() != null) {
        int i = 0;
        for (Fault f : executionContext.getFaults()) {
          if (f != null) {
            messageContext.putDiagnostic(
                "Fault_" + i, String.valueOf(f.getCategory()) + String.valueOf(f.getException()));
          }
          i++;
        }
      }
      // add the logging context to the diagnostics before clearing it
      messageContext.addDiagnostic(messageContext.getLoggingContext());
      messageContext.clearLoggingContext();
    }

    // Sent only when the flow stopped short of `END`, meaning it paused and will be resumed.
    if (isDebugEnabled() && flowContext.getState() != FlowState.END) {
      dispatchToDebugService(new FlowPausedPoint());
    }

    if (flowContext.getState() != FlowState.END) {
      logger.atFine().log("MessageFlow.pause()");
    }
  }

  /**
   * Reports the step that paused, as an `ExecutionPoint` with `PAUSE`, the saved tree expression
   * and the collected variable accesses. It then sends the buffered flow infos, and finally a
   * `FlowResumedPoint`. Without a paused step only the resume point is sent.
   */
  public void dispatchDebugPointsOnResume() {
    if (isDebugEnabled()) {
      if (lastExecution != null) {
        ExecutionPoint debugPoint =
            new ExecutionPoint(
                lastExecution,
                messageContext.getSavedTreeExpression(),
                true,
                ExecutionResult.PAUSE,
                null);
        debugPoint.updateVariableAccess(getVariableAccessList());
        this.dispatchToDebugService(debugPoint);
        dispatchDebugPointsToDebugService();
      }
      dispatchToDebugService(new FlowResumedPoint());
    }
  }

  private DistributedTraceHandler distributedTraceHandler;

  /**
   * Each listener's `onFinish` is submitted to the client connection's executor. A step start is
   * recorded first in the calling thread, and the task marks a pending step so that a later
   * `resume` records its end. With debugging on, a mask point goes out before `DebugService` is
   * told the debug context is complete.
   */
  private void onCompletion() {
    logger.atFine().log("MessageFlow reached the END state in thread.");
    distributedTraceHandler.handleOnCompletion();
    for (CompletionListener completionListener : executionContext.getListeners()) {
      messageContext.addStepStartExecutionData("onFinish", "MessageFlowImpl.onCompletion");
      messageContext.getClientConnection().getExecutor().execute(() -> {
        messageContext.getMessageFlow().setPendingStep(true);
        completionListener.onFinish(messageContext, executionContext);
      });
    }
    // don't send any more data to debugger after completion
    if (isDebugEnabled()) {
      dispatchToDebugService(new DebugMaskPoint());
      DebugService debugService =
          getContext().getService(DebugService.class);
      debugService.onComplete(executionContext.getDebugContext());
    }
  }

  /*
   * Moves the flow to the destination tree of the goto and reports the
   * resulting state change or goto to the metrics and the debugger.
   */
  private void onGoto(Goto gotoInstruction) {
    logger.atFine().log(
        "MessageFlow.onGoto(%s --> %s)", flowContext.getState(), gotoInstruction);
    distributedTraceHandler.handleOnGoTo(gotoInstruction.getDestinationTree().getName());

    // The state is read before `goTo` because `goTo` changes it. A changed state is counted in the
    // metrics and reported as a `StateChangePoint`; an unchanged state is reported only as a
    // `GotoPoint`.
    final FlowState currentState = flowContext.getState();
    evaluator.goTo(this, gotoInstruction.getDestinationTree());

    boolean debugEnabled = isDebugEnabled();

    FlowState newState = flowContext.getState();
    if (currentState != newState) {
      executionContext.getMetrics().onStateChange(currentState, newState);
      if (debugEnabled) {
        dispatchToDebugService(new StateChangePoint(currentState, newState));
      }
    } else {
      if (debugEnabled) {
        dispatchToDebugService(new GotoPoint(currentState, gotoInstruction));
      }
    }
    checkIsInPostClientFlow();
  }

  /**
   * Tells `DebugService`, found through the service locator, that a debug evaluation happened for
   * this flow's debug context; nothing happens when debugging is off.
   */
  public void onDebugEvaluated() {
    if (isDebugEnabled()) {
      ServiceLocator serviceLocator = getContext().getServiceLocator();
      DebugService debugService = serviceLocator.getService(DebugService.class);
      debugService.onDebugEvaluated(executionContext.getDebugContext());
    }
  }

  /**
   * Without a context this only logs a warning, and `setFlowContext` applies the setting later
   * once a context is installed. Disabling clears the listener and the remembered expression.
   */
  public void onDebugEnabled(boolean enabled) {
    if (flowContext == null) {
      logger
          .atWarning()
          .log(
              "Attempt to enable DEBUG session without a flow Context %s ",
              messageContext.getDiagnostic());
      return;
    }

    if (enabled) {
      /*
       * We need to intercept the evaluator to find out if an execution was created (i.e., the expression
       * in a node evaluated to true) so that we can capture the execution or a node if that node's
       * expression evaluates to false (in this case, it will be a no-op)
       */
      flowContext.setListener(
          new FlowContext.Listener() {
            @Override
            public void onEvaluate(
                String treeName, Expression expression, boolean expressionResult, Object value) {
              // An execution whose condition was false was skipped, and it is reported as an
              // `ExecutionPoint` with no result. Values that are not executions are reported as a
              // `ConditionPoint`. The shared access list is then cleared, so the next report
              // starts empty.
              MessageFlowImpl.this.currentTreeExpression = expression;
              if (isDebugEnabled()) {
                if (!expressionResult && value instanceof Execution) {
                  dispatchToDebugService(
                      new ExecutionPoint(
                          (Execution) value, expression, expressionResult, null, varAccesses));
                }
                if (MessageFlowImpl.this.currentTreeExpression != null
                    && !(value instanceof Execution)) { // don't capture condition true for executions
                  dispatchToDebugService(
                      new ConditionPoint(
                          treeName, currentTreeExpression, expressionResult, varAccesses));
                }
                if (varAccesses != null) {
                  varAccesses.clear();
                }
              }
            }
          });
    } else {
      /* make sure we clean up */
      currentTreeExpression = null;
      flowContext.setListener(null);
    }
  }

  /**
   * Debugging counts as on exactly while the execution context holds a debug context.
   */
  public boolean isDebugEnabled() {
    return executionContext.getDebugContext() != null;
  }

  /**
   * The step start is recorded even when no strategy is found, and that case returns `SUCCESS`
   * without running anything. Otherwise old variable accesses are cleared so only this step's
   * accesses are kept, and the tree expression is saved for a later resume.
   */
  private ExecutionResult execute(Execution execution) {
    ExecutionStrategy strategy = getExecutionStrategy(execution);
    messageContext.addStepStartExecutionData(execution.getClass().getCanonicalName(), "MessageFlowImpl.execute");
    if (strategy == null) {
      return ExecutionResult.SUCCESS; // no-op.
    }
    logger.atFine().log(
        "%s.execute(%s, state:%s)",
        strategy.getClass().getSimpleName(),
        ExecutionStrategy.getExecutionName(execution),
        flowContext.getState());
    if (isDebugEnabled() && varAccesses != null) {
      // clear the old list of variable accesses as we begin with
      // a new step
      varAccesses.clear();
    }
    messageContext.saveTreeExpression(currentTreeExpression);
    distributedTraceHandler.handleOnStepExecution(execution);
    return strategy.execute(execution, messageContext, executionContext);
  }

  /**
   * Chooses a strategy in this order. A `StrategySelector` supplies its own choice, and any other
   * execution defaults to `Sync`. In `PROXY_POST_RESP_SENT`, anything except `MustBeSync` becomes
   * `Async`. For a non-selector outside that state, the cached choice or the `IOIntensive`
   * annotation decides: `Async` if annotated, `Sync` if not. For example, a selector returning
   * `Sync` after the response was sent runs `Async`. A null strategy gives a null result.
   */
  ExecutionStrategy getExecutionStrategy(Execution execution) {
    Strategy strategy = Strategy.Sync;
    if (execution instanceof StrategySelector) {
      strategy = ((StrategySelector) execution).getStrategy();
    }
    if (strategy != Strategy.MustBeSync && flowContext.getState() == FlowState.PROXY_POST_RESP_SENT) {
      /*
       * We might be in a resume of a sync stage. But if the state is POST_FLOW,
       * then we must run in Async mode always.
       */
      strategy = Strategy.Async;
    } else if (!(execution instanceof StrategySelector)) {
      strategy = CLASS_EXEC_STRATEGY_MAP.get(execution.getClass());
      if (strategy == null) {
        IOIntensive ioIntensive = execution.getClass().getAnnotation(IOIntensive.class);
        if (ioIntensive != null) {
          logger
              .atFine()
              .log("Found IOIntensive annotation on step %s ", execution.getClass().getCanonicalName());
        }
        strategy = ioIntensive != null ? Strategy.Async : Strategy.Sync;
        CLASS_EXEC_STRATEGY_MAP.put(execution.getClass(), strategy);
      }
    }
    ExecutionStrategy executionStrategy = null;
    if (strategy != null) {
      switch (strategy) {
        case Async:
          executionStrategy = AsyncExecutionStrategy.INSTANCE;
          break;
        case Sync:
        case MustBeSync:
          executionStrategy = SyncExecutionStrategy.INSTANCE;
          break;
      }
    }
    return executionStrategy;
  }

  /**
   * Debug points for flow-info additions and removals, buffered until
   * `dispatchDebugPointsToDebugService` drains them.
   */
  private Queue<Point> flowInfos = new ConcurrentLinkedQueue<>();

  /**
   * A flow info that is already a `Point` is queued as it is, and any other is wrapped in a
   * `FlowInfoPoint`. Identifiers with the private prefix are never queued.
   */
  public void onFlowInfoAdded(FlowInfo flowInfo) {
    logger
        .atFine()
        .log(
            "MessageFlow.flowInfoAdded(identifier:%s, state:%s)",
            flowInfo.getIdentifier(), flowContext.getState().name());

    if (isDebugEnabled()) {
      Point debugPoint =
          ((flowInfo instanceof Point) ? ((Point) flowInfo) : new FlowInfoPoint(flowInfo));
      boolean isPrivateVariable = isPrivateVariable(flowInfo);
      if (!isPrivateVariable) {
        flowInfos.add(debugPoint);
      }
    }
  }

  /**
   * A flow info without an identifier is treated as not private.
   */
  private boolean isPrivateVariable(FlowInfo flowInfo) {
    if (flowInfo.getIdentifier() != null) {
      return flowInfo.getIdentifier().startsWith(PrivateVariableValue.PRIVATE_PREFIX);
    }
    return false;
  }

  /**
   * Queues a `REMOVE` point for the identifier when debugging is on; the log line reads the
   * current state, so it needs a flow context.
   */
  public void onFlowInfoRemove(String identifier) {
    logger
        .atFine()
        .log(
            "MessageFlow.onFlowInfoRemove(identifier:%s, state:%s)",
            identifier, flowContext.getState().name());

    if (isDebugEnabled()) {
      Point debugPoint = new FlowInfoPoint(identifier, FlowInfoPoint.FlowInfoAction.REMOVE);
      flowInfos.add(debugPoint);
    }
  }

  /**
   * Polls until the queue is empty, so points added during the drain are sent as well, and each
   * point is sent once.
   */
  public void dispatchDebugPointsToDebugService() {
    if (!this.isDebugEnabled()) {
      return;
    }

    if (flowInfos == null || flowInfos.isEmpty()) {
      return;
    }

    Point debugPoint;
    for (debugPoint = flowInfos.poll(); debugPoint != null; debugPoint = flowInfos.poll()) {
      dispatchToDebugService(debugPoint);
    }
  }

  /**
   * Accesses recorded during the current step or evaluation. The list is created on first use and
   * cleared at each step start and after each listener report.
   */
  private List<VariableAccess.Access> varAccesses;

  public List<VariableAccess.Access> getVariableAccessList() {
    return varAccesses;
  }

  /**
   * A variable is private when its value is a `PrivateVariableValue` or its name starts with the
   * private prefix or with `VAULTS`.
   */
  private boolean isPrivate(String name, Object value) {
    return (value instanceof PrivateVariableValue)
        || (name.startsWith(PrivateVariableValue.PRIVATE_PREFIX))
        || (name.startsWith(VAULTS));
  }

  /**
   * Reads are recorded with the value passed through `JSONUtil.getMask` rather than as given.
   */
  public void onVariableGet(String name, Object value, String valueAsString) {
    if (isDebugEnabled()) {
      if (!isPrivate(name, value)) {
        if (varAccesses == null) {
          varAccesses = new ArrayList<>();
        }
        varAccesses.add(new VariableAccess.GetAccess(name, JSONUtil.getMask(name, valueAsString)));
      }
    }
  }

  /**
   * Writes keep the string form only for a non-null value, together with whether the write
   * succeeded.
   */
  public void onVariableSet(String name, Object value, String valueAsString, boolean success) {
    if (isDebugEnabled()) {
      if (!isPrivate(name, value)) {
        if (varAccesses == null) {
          varAccesses = new ArrayList<>();
        }
        varAccesses.add(
            new VariableAccess.SetAccess(
                name,
                value == null ? null : valueAsString,
                success));
      }
    }
  }

  public void onVariableSet(String name, Object value, boolean success) {
    final String valueAsString = value == null ? null : String.valueOf(value);
    onVariableSet(name, value, valueAsString, success);
  }

  /**
   * Removals are recorded for any name, with no private-name check.
   */
  public void onVariableRemove(String name, boolean success) {
    if (isDebugEnabled()) {
      if (varAccesses == null) {
        varAccesses = new ArrayList<>();
      }
      varAccesses.add(new VariableAccess.RemoveAccess(name, success));
    }
  }

  /**
   * The lambda returns null only because `callUntrusted` expects a value.
   */
  public void dispatchToDebugService(Point debugPoint) {
    // Dispatch through the message context's untrusted call.
    messageContext.callUntrusted(
        () -> {
          dispatchToDebugServiceTrusted(debugPoint);
          return null;
        });
  }

  /**
   * For each session interested in the point, every action of that session is invoked on the
   * point, and the results are grouped by session and handed back to `DebugService`. The session
   * names are copied into a new set before the loop. An `UncheckedException` is logged at most
   * once a minute and not rethrown; other exceptions propagate.
   */
  private void dispatchToDebugServiceTrusted(Point debugPoint) {
    try {
      DebugService debugService = getContext().getService(DebugService.class);
      DebugContext debugContext = executionContext.getDebugContext();
      if (debugContext != null && debugService.isOfInterest(debugContext, debugPoint)) {
        // If for this debug point, any actions were executed then we will store them and associate
        // the results with this this debug point. Note that multiple sessions maybe interested in
        // this debug point.
        Map<String, Map<com.quavifen.debug.spi.Action, ActionResult>> actionResultsWithSessionName =
            new ConcurrentHashMap<>();
        Map<String, Collection<com.quavifen.debug.spi.Action>> actionsWithSessionName =
            debugService.getInterestedActions(debugContext, debugPoint);

        // since each session may have different action instances for the same debug point, we need
        // to execute
        // the action on the dispatched point separately. Using a Map here does not preclude the fact
        // that
        // the debugService can have the same action in two different sessions.
        CopyOnWriteArraySet<String> actionsWithSessionNameKeySet =
            new CopyOnWriteArraySet<String>(actionsWithSessionName.keySet());
        for (String sessionName : actionsWithSessionNameKeySet) {
          Map<com.quavifen.debug.spi.Action, ActionResult> actionResults = new ConcurrentHashMap<>();
          for (com.quavifen.debug.spi.Action action : actionsWithSessionName.get(sessionName)) {
            ActionResult result = debugPoint.invoke(action, this, sessionName);
            actionResults.put(action, result);
          }
          actionResultsWithSessionName.put(sessionName, actionResults);
        }
        debugService.addResults(debugContext, debugPoint, actionResultsWithSessionName);
      }
    } catch (UncheckedException ex) {
      logger
          .atSevere()
          .atMostEvery(1, TimeUnit.MINUTES)
          .withCause(ex)
          .log("Error occurred while trying to capture a debug point.");
    }
  }

  /**
   * While a shared flow runs, this is the shared flow's state, not the caller's.
   */
  public FlowState getState() {
    return flowContext.getState();
  }

  /**
   * Uses the context saved in the most recently pushed frame, or the current context when no
   * shared flow is active.
   */
  public FlowState getStackTopState() {
    if (!flowStack.isEmpty()) {
      return flowStack.getFirst().flowContext.getState();
    }
    return flowContext.getState();
  }

  /**
   * True when the sticky flag is set or the stack-top state is the post-client state.
   */
  public boolean hasReachedPostClientFlow() {
    return reachedPostClientFlow || getStackTopState().equals(FlowState.PROXY_POST_RESP_SENT);
  }

  public void checkIsInPostClientFlow() {
    // Check in case it's being invoked in a post client flow
    if (getFlowContext() != null
        && getFlowContext().getState() == FlowState.PROXY_POST_RESP_SENT) {
      reachedPostClientFlow = true;
    }
  }

  public FlowState getErrorSourceState() {
    return errorSourceState;
  }

  /**
   * The stack is unwound first, so the state change applies to the outermost context. With exactly
   * one fault, the current state is recorded and the flow moves to `ERROR`. With any other count,
   * including zero, it moves to `ABORT`. Buffered flow infos are sent before the `ErrorPoint` so
   * the debugger sees them in order.
   */
  public void onError(Throwable ex) {
    unwindFlowStack();
    if (executionContext.getFaults().size() == 1) {
      // First fault: remember where it happened and move to the error flow
      errorSourceState = flowContext.getState();
      evaluator.setState(this, FlowState.ERROR);
    } else {
      if (abortIfErrorHandlingFails) {
        evaluator.setState(this, FlowState.ABORT);
      }
    }
    if (this.isDebugEnabled()) {
      this.dispatchDebugPointsToDebugService();
      dispatchToDebugService(new ErrorPoint(ex, errorSourceState));
    }
  }

  /**
   * Goes through `onGoto`, so a forced switch is counted and reported like any other goto.
   */
  public void switchTo(FlowState state) {
    onGoto(new Goto(evaluator.getRootContext().getTree(state)));
  }

  /**
   * Only stored and returned here; other code sets and reads it.
   */
  public boolean isFaultRecordAdded() {
    return faultRecordAdded;
  }

  public void setFaultRecordAdded(boolean faultRecordAdded) {
    this.faultRecordAdded = faultRecordAdded;
  }
}

/*
 * Holds the per-flow execution state of one MessageFlowImpl: the faults collected so far,
 * completion listeners, the debug context, metrics and resume bookkeeping. Resume requests set
 * pendingResume and queue a task on the main thread pool, and that task calls messageFlow.resume()
 * only if incResumeIndex has not advanced the index since the request was made. The safeResume
 * variants let each guard object through once. addFault records fault data once per flow, adds the
 * fault to the list, fills the error message through the client connection's message factory and
 * then tells the flow through onError.
 */
package com.quavifen.flow.execution;

import com.quavifen.debug.DebugContext;
import com.quavifen.flow.CompletionListener;
import com.quavifen.flow.Fault;
import com.quavifen.flow.FlowException;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.MessageFlowImpl;
import com.quavifen.flow.exception.ExecutionFlowInfo;
import com.quavifen.flow.internal.execution.InternalExecutionContext;
import com.quavifen.flow.internal.execution.InternalMessageContext;
import com.quavifen.flow.message.Connection;
import com.quavifen.flow.message.Message;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.flow.message.TransportMessageFactory;
import com.quavifen.flow.statistics.FlowMetrics;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.UncheckedException;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.threadpool.ThreadPoolManager;
import com.google.common.flogger.StackSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ExecutionContext Implementation
 * 
 */
public class ExecutionContextImpl implements ExecutionContext, InternalExecutionContext {

  private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");
  private final MessageFlowImpl messageFlow;
  private DebugContext debugContext;
  private final FlowMetrics metrics;
  /**
   * Stays null until the first addFault, so getFaults can return null; isErrorFlow treats null and
   * empty the same way.
   */
  private List<Fault> faults = null;
  /**
   * getListeners returns this same list, so callers read and change the registered listeners
   * directly.
   */
  private final List<CompletionListener> listeners = new ArrayList<>();
  /**
   * Written by the thread that asks for a resume and cleared on the pool thread that runs it,
   * hence volatile.
   */
  private volatile boolean pendingResume = false;
  /**
   * Counts every resume() call, including the calls whose task later skips the resume because of
   * the index check.
   */
  private final AtomicInteger resumeCount = new AtomicInteger(0);
  /**
   * Resume generation: each resume() captures the current value, and each incResumeIndex call
   * makes every task queued before it stale.
   */
  private final AtomicLong resumeIndex = new AtomicLong(0);
  /**
   * Guard objects already seen by safeResume, compared by equals and hashCode; nothing in this
   * class removes them, so each guard passes only once per context.
   */
  private final ConcurrentHashMap<Object, Boolean> resumeGuardTracker = new ConcurrentHashMap<>();

  /**
   * Constructor
   * 
   * @param messageFlow
   */
  public ExecutionContextImpl(MessageFlowImpl messageFlow) {
    this.messageFlow = messageFlow;
    this.metrics = new FlowMetrics(messageFlow.getContext().getServiceLocator());
  }

  /**
   * See {@link ExecutionContext#getFault()}.
   */
  @Override
  public Fault getFault() {
    // isErrorFlow guarantees a non-null, non-empty list, so index 0 exists; this returns the first
    // fault recorded, not the latest.
    if (isErrorFlow()) {
      return faults.get(0);
    }

    return null;
  }

  /** {@inheritDoc} */
  @Override
  public List<Fault> getFaults() {
    return faults;
  }

  @Override
  public void submitTask(final Runnable task) {
    ThreadPoolManager.getInstance().submitAsMetricsAwareTask(task);
  }

  @Override
  public void scheduleTask(Runnable task, long delay, TimeUnit timeUnit) {
    ThreadPoolManager.getInstance().schedule(task, delay, timeUnit);
  }

  @Override
  public void submitTask(final Runnable task, final Callback callback, final Object handback) {
    // The outcome is delivered through AsyncTaskResultHandler, which is given this context, the
    // task, the callback and the handback.
    ThreadPoolManager.getInstance().submitQueueMetricsAware(task,
        new AbstractAsyncExecutionStrategy.AsyncTaskResultHandler(this, task, callback, handback));
  }

  @Override
  public boolean isPendingResume() {
    return pendingResume;
  }

  /**
   * A null guard cannot be tracked, so it passes with a rate-limited warning. Otherwise
   * putIfAbsent is atomic: if two threads pass the same guard, only the one that inserts it gets
   * true and the other is refused and logged.
   */
  private boolean isSafeToResume(Object resumeGuard) {
    if (resumeGuard == null) {
      logger.atWarning().atMostEvery(60, TimeUnit.SECONDS).withStackTrace(StackSize.FULL)
          .log("Called isSafeResume with a null resumeGuard");
      return true;
    }
    if (resumeGuardTracker.putIfAbsent(resumeGuard, true) == null) {
      return true;
    } else {
      logger.atSevere().withStackTrace(StackSize.FULL).atMostEvery(60, TimeUnit.SECONDS)
          .log("isSafeResume() ignoring call to resume because resumeGuard %s is already in map: %s",
              resumeGuard, messageFlow.getContext().getDataProviderDiagnostic());
      return false;

    }
  }

  /**
   * See {@link ExecutionContext#resume()}.
   */
  @Override
  public void resume() {
    messageFlow.getContext().appendStepData("executionContext.resume");

    // Captured before queuing the task. For example, if the index is 3 here and incResumeIndex
    // runs once before the task starts, the task sees 4; 3 >= 4 is false, so it does not resume.
    final long scheduledResumeIndex = resumeIndex.get();

    // Mark that we have a Message to be resumed.
    pendingResume = true;
    logger.atFine().log("adding new resume task");

    // Submit the resume task on the main thread pool. The flow is only resumed if no newer
    // resume index was set in the meantime.
    final Runnable runnable = () -> {
      // Resume the flow, and mark there are no pending resumes.
      pendingResume = false;
      // pendingResume has already been cleared at this point, whether or not the resume goes
      // ahead.
      if (scheduledResumeIndex >= resumeIndex.get()) {
        messageFlow.resume();
      } else {
        logger.atWarning().log("not resuming because scheduledResumeIndex:%d, resumeIndex:%d",
            scheduledResumeIndex, resumeIndex.get());
      }
    };
    resumeCount.incrementAndGet();
    ThreadPoolManager.getInstance().submitOnMainThreadPool(runnable);
  }

  /**
   * See {@link ExecutionContext#safeResume(Object)}.
   */
  @Override
  public boolean safeResume(Object resumeGuard) {
    if (isSafeToResume(resumeGuard)) {
      resume();
      return true;
    }
    return false;
  }

  @Override
  public boolean safeResume(Object resumeGuard, Fault fault) {
    if (isSafeToResume(resumeGuard)) {
      resume(fault);
      return true;
    }
    return false;
  }

  /**
   * See {@link ExecutionContext#resumeOnNIO(Runnable)}.
   */
  @Override
  public void resumeOnNIO(Runnable runnable) {
    InternalMessageContext context = messageFlow.getContext();
    // Request states use the client connection and response states use the target connection,
    // falling back to the client connection if there is no target yet. The runnable runs on that
    // connection's executor, not on the main pool.
    Connection connection =
        isRequestFlow() ? context.getClientConnection() : context.getTargetConnection();
    if (connection == null) {
      connection = context.getClientConnection();
    }

    // Nothing in this method clears the flag, unlike resume(), whose task clears it.
    pendingResume = true;
    connection.getExecutor().execute(runnable);
  }

  /**
   * See {@link ExecutionContext#resume(Fault)}.
   */
  @Override
  public void resume(Fault fault) {
    // The fault is only added while the flow has not yet reached the states after the client flow.
    if (!messageFlow.hasReachedPostClientFlow()) {
      // A fault is recorded only before the post-client-flow states; after that it is only logged
      // at fine level. In both cases resume() then runs.
      addFault(fault);
    } else {
      // Ignore the fault and just resume.
      logger.atFine().withCause(fault.getException()).log("IGNORING the exception at state %s.",
          messageFlow.getState());
    }
    resume();
  }

  /**
   * @return the resumeCount
   */
  @Override
  public int getResumeCount() {
    return resumeCount.get();
  }

  @Override
  public boolean isRequestFlow() {
    // Only these four states count as response flow; every other state, including any error state,
    // is treated as request flow.
    switch (messageFlow.getState()) {
      case RESP_START:
      case TARGET_RESP_FLOW:
      case PROXY_RESP_FLOW:
      case RESP_SENT:
        return false;
      default:
        return true;
    }
  }

  @Override
  public boolean isErrorFlow() {
    return (faults != null && !faults.isEmpty());
  }

  @Override
  public FlowMetrics getMetrics() {
    return metrics;
  }

  @Override
  public void setDebugContext(DebugContext debugContext) {
    this.debugContext = debugContext;
    // The flow is told whether debugging is now on, based on whether the new context is non-null.
    messageFlow.onDebugEnabled(debugContext != null);
  }

  @Override
  public void invokeFlowPostDebugEvaluation() {
    messageFlow.onDebugEvaluated();
  }

  @Override
  public List<CompletionListener> getListeners() {
    return listeners;
  }

  @Override
  public void addListener(CompletionListener listener) {
    listeners.add(listener);
  }

  @Override
  public DebugContext getDebugContext() {
    return debugContext;
  }

  @Override
  public void setError(ExecutionResult result) {
    // setError will set the ERROR state.
    addFault(Fault.newMessagingFault("Execution", new FlowException(ErrorCodes.EXECUTION_RETURNED_FAILURE)));

    // Set the properties in the message too.
    Message errorMessage = messageFlow.getContext().getErrorMessage();

    String errorResponse = result.getErrorResponse();
    if (errorResponse != null) {
      errorMessage.setContent(errorResponse);
    }

    Map<String, String> responseHeaders = result.getErrorResponseHeaders();
    if (responseHeaders != null) {
      for (Map.Entry<String, String> responseHeaderEntry : responseHeaders.entrySet()) {
        errorMessage.setHeader(responseHeaderEntry.getKey(), responseHeaderEntry.getValue());
      }
    }
  }

  @Override
  public void addFault(Fault fault) {
    // String.valueOf turns a missing message id into the text "null" for the log lines.
    String messageid = String.valueOf(messageFlow.getContext().getReadOnlyCopy("messageid"));
    Throwable ex = fault.getException();
    MessageContextImpl messageContext = messageFlow.getContext();
    // The fault-record flag is set by recordFaultData, so only the first fault of a flow has its
    // cause and fault data recorded.
    if (! messageFlow.isFaultRecordAdded()) {
      setFaultCause(fault, messageContext);
      recordFaultData(ex, messageContext);
    }

    if (faults == null) {
      faults = new ArrayList<>();
    }

    // This is checked before the new fault is added, so the branch tells the first fault apart
    // from later ones. Later faults are logged at severe level, at most once per second, unless
    // they are silent UncheckedExceptions. Only the first fault is passed to addFlowInfo.
    if (isErrorFlow()) {
      boolean isSilent = ex instanceof UncheckedException ? ((UncheckedException) ex).isSilent() : false;

      if (!isSilent) {
        logger.atSevere().atMostEvery(1, TimeUnit.SECONDS).withCause(ex).log(
            "Message Id:%s Another fault occurred: Category = %s, Subcategory = %s, Name = %s  ",
            messageid, fault.getCategory(),
            fault.getSubCategory(), fault.getName());
      }
      faults.add(fault);
    } else {
      if (logger.atFine().isEnabled() && ex instanceof UncheckedException) {
        ((UncheckedException)ex).setPrintStack(true);
      }

      logger.atFine().withCause(ex).log("Fault occurred: Message Id = %s, Category = %s, Subcategory = %s, Name = %s  ",
          messageFlow.getContext().getReadOnlyCopy("messageid"), fault.getCategory(),
          fault.getSubCategory(), fault.getName());
      faults.add(fault);

      MessageContextImpl context = messageFlow.getContext();
      context.addFlowInfo(fault);
    }

    // Populate the error message
    MessageContextImpl context = messageFlow.getContext();
    // The error message is filled for every fault added, first or later.
    TransportMessageFactory factory = context.getClientConnection().getMessageFactory();
    factory.populateErrorMessage(context, fault);

    // onError is called after the fault has been listed and the error message filled, so the
    // flow's error handling sees both.
    messageFlow.onError(ex);
  }
  
  @Override
  public void recordFaultData(Throwable ex, MessageContext messageContext) {
    // A null throwable skips only the fault code; the record flag is still set and metrics are
    // still published.
    if (ex != null) {
      ExecutionFlowInfo executionFlowInfo = getExecutionFlowInfo(messageContext);
      if (ex instanceof UncheckedException) {
        UncheckedException uex = (UncheckedException) ex;
        ErrorDetails errorDetails = uex.getErrorDetails();
        // UncheckedException supplies its own fault flag and code; any other throwable is flagged
        // true and uses its localized message as the code.
        executionFlowInfo.setApigeeFault(errorDetails.isApigeeFault());
        executionFlowInfo.setFaultCode(errorDetails.getCode());
      } else {
        executionFlowInfo.setApigeeFault(true);
        executionFlowInfo.setFaultCode(ex.getLocalizedMessage());
      }
    }
    messageFlow.setFaultRecordAdded(true);
    if (messageContext instanceof InternalMessageContext) {
      getExecutionFlowInfo(messageContext).publishMetrics((InternalMessageContext) messageContext);
    }
  }

  /**
   * Sets fault cause and fault category in {@link ExecutionFlowInfo}.
   * 
   * @param fault
   * @param messageContext
   */
  private void setFaultCause(Fault fault, MessageContext messageContext) {
    ExecutionFlowInfo executionFlowInfo = getExecutionFlowInfo(messageContext);
    executionFlowInfo.setFaultCause(fault, messageContext);
  }

  /**
   * Retrieves execution info from message context.
   * 
   * @param messageContext message context.
   * @return Execution info object
   */
  private ExecutionFlowInfo getExecutionFlowInfo(MessageContext messageContext) {
    // Created on first use and stored under both identifiers, so both refer to the same instance.
    InternalMessageContext imc = (InternalMessageContext)messageContext;
    // create and store the execution info if not present yet
    ExecutionFlowInfo executionFlowInfo = (ExecutionFlowInfo)imc.getReadOnlyCopy(ExecutionFlowInfo.IDENTIFIER);    
    if (executionFlowInfo == null) {
      executionFlowInfo = new ExecutionFlowInfo();
      imc.setVariableAndReadOnlyCopy(ExecutionFlowInfo.IDENTIFIER, executionFlowInfo);
      imc.setVariable(ExecutionFlowInfo.DEPRECATED_IDENTIFIER, executionFlowInfo);
    }
    return executionFlowInfo;
  }

  /**
   * See {@link ExecutionContext#switchTo(FlowState)}.
   */
  @Override
  public void switchTo(FlowState state) {
    messageFlow.switchTo(state);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
  }

  @Override
  public void sharedFlowReset() {
    messageFlow.unwindFlowStack();
  }

  @Override
  public void incResumeIndex() {
    // Makes every resume task already queued with the older index skip its resume.
    resumeIndex.incrementAndGet();
  }

}

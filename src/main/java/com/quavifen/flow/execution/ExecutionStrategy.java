package com.quavifen.flow.execution;

import com.quavifen.flow.Fault;
import com.quavifen.flow.execution.spi.ErrorHandler;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.internal.execution.InternalExecutionContext;
import com.quavifen.flow.internal.execution.InternalMessageContext;
import com.quavifen.flow.internal.execution.InternalVariables;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Base class for the strategies that execute an {@link Execution}.
 * 
 */
public abstract class ExecutionStrategy {

  private final static Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");

  /**
   * Static and never evicted: one entry per Execution class for the life of the process.
   */
  private static ConcurrentHashMap<Class<? extends Execution>, String> classToName = new ConcurrentHashMap<>();

  /**
   * Method that executes the {@link Execution}.
   *
   * @param execution
   * @param messageContext
   * @param executionContext
   * @return
   */
  public abstract ExecutionResult execute(Execution execution, InternalMessageContext messageContext, InternalExecutionContext executionContext);

  protected static String getClassType(Class<? extends Execution> clazz) {
    // computeIfAbsent computes each name once, even when several threads ask at the same time.
    return classToName.computeIfAbsent(clazz, c -> c.getTypeName());
  }

  /**
   * Invokes the Error Handler
   * 
   * @param errorHandler
   * @param messageContext
   * @param executionContext
   * @param fault
   * @return
   */
  static Action invokeErrorHandler(ErrorHandler errorHandler, MessageContext messageContext, InternalExecutionContext executionContext,
      Fault fault) {
    // ABORT is returned whenever the handler throws, because the assignment below never completes.
    Action action = Action.ABORT;
    try {

      if (logger.atFine().isEnabled()) {
        logger.debug("ExecutionStrategy.invokeErrorHandler : invoking onException on %s", errorHandler.getClass().getName());
      }
      action = errorHandler.onException(messageContext, executionContext, fault.getException());
    } catch (Throwable ex) {
      // If the Error Handler fails, add the original fault and the handler's failure.
      executionContext.addFault(fault);
      // The original fault is added first, so it becomes the primary fault and the handler failure
      // is logged as another fault. If a fault was already present, both are secondary.
      executionContext.addFault(Fault.newMessagingFault("Execution", ex));
    }
    return action;
  }

  /**
   * Invokes the Error Handler
   * 
   * @param errorHandler
   * @param messageContext
   * @param executionContext
   */
  static void invokeErrorHandler(ErrorHandler errorHandler, MessageContext messageContext, InternalExecutionContext executionContext) {

    try {

      if (logger.atFine().isEnabled()) {
        logger.debug("ExecutionStrategy.invokeErrorHandler : invoking onFault on %s", errorHandler.getClass().getName());
      }
      errorHandler.onFault(messageContext, executionContext);
    } catch (Throwable ex) {
      // If the Error Handler fails, add its failure as a fault.
      executionContext.addFault(Fault.newMessagingFault("Execution", ex));
    }
  }


  /**
   * Gets execution name. If Step execution is used, then it returns toString() else simple name.
   * 
   * @param execution step
   * @return name of the execution
   */
  public static String getExecutionName(Execution execution) {
    String simpleName = execution.getClass().getSimpleName();
    // This is an exact match on the simple name; a class with any other name gets its simple name.
    return simpleName.equals("StepExecution") ? execution.toString() : simpleName;
  }

  /**
   * Gets the metric labels for a policy.
   * @param messageContext message context
   * @param name policy name
   * @return labels
   */
  static Map<String, String> getLabels(InternalMessageContext messageContext, String name) {
    Map<String, String> labels = new HashMap<>();
    labels.put("policy_name", name);
    labels.put("proxy_name", InternalVariables.getString("internal.variable.apiproxy.name", messageContext));
    labels.put("revision", InternalVariables.getString("internal.variable.apiproxy.revision", messageContext));
    return labels;
  }
  
  /**
   * Check if a fault is already present in flow execution context
   * @param executionContext to check if fault is already added
   * @param fault the fault to look for
   * @return boolean that indicates if fault is already added
   */
  static boolean isFaultAdded(InternalExecutionContext executionContext, Fault fault) {
    Collection<Fault> faults = executionContext.getFaults();
    if (null != faults) {
      for (Fault addedFault : faults) {
        // Compares exceptions by identity, not equals. Two faults with null exceptions also match.
        if (addedFault.getException() == fault.getException()) {
          return true;
        }
      }
    }
    return false;
  }

}

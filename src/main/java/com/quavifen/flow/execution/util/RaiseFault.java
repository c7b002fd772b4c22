/*
 * Step that always throws, so it never returns an ExecutionResult. It either rethrows a prebuilt
 * UncheckedException or builds a new one from ErrorDetails on each call. Each constructor sets
 * exactly one of the two fields and leaves the other null. As a debug Point, it reports that error
 * through invoke.
 */
package com.quavifen.flow.execution.util;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.debug.spi.Point;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.internal.execution.spi.InternalExecution;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.UncheckedException;

import java.util.Collection;

public class RaiseFault implements InternalExecution, Point {

  private static final String ID = RaiseFault.class.getSimpleName();

  /**
   * Set only by the first constructor; when it is non-null, the same instance is thrown on every
   * call.
   */
  private final UncheckedException fault;
  private final ErrorDetails errorDetails;

  public RaiseFault(UncheckedException fault) {
    this.fault = fault;
    this.errorDetails = null;
  }

  public RaiseFault(ErrorDetails errorDetails) {
    this.fault = null;
    this.errorDetails = errorDetails;
  }

  @Override
  public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
   // A null fault means the ErrorDetails constructor was used, so a fresh exception is built each
   // time.
   if (fault == null) {
     throw new UncheckedException(errorDetails);
   }
   else {
     throw fault;
   }
  }

  /**
   * The ID of the point.
   *
   * @return The ID
   */
  public String getID() {
    return ID;
  }

  @Override
  public Collection<? extends Action> getSupportedActions() {
    return CollectDebugInfo.ACTIONS;
  }

  /**
   * Invoke the action.
   *
   * @param action The action to invoke
   * @param args Arguments to the action
   *
   * @return An action result
   */
  @Override
  public ActionResult invoke(Action action, Object... args) {
    DebugInfo info = new DebugInfo();
    // This reports the fault's message when one exists, otherwise the code from errorDetails.
    info.setProperty("error", fault != null ? fault.getMessage() : errorDetails.getCode());
    return info;
  }

  @Override
  public String toString() {
    return "RaiseFault";
  }

}

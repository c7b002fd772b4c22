/*
 * Singleton breakpoint step: execute always returns PAUSE and changes neither context. As a
 * ControlPoint it offers the CollectDebugInfo actions, yet every invoke returns an empty
 * DebugInfo. It is marked to run on the main thread pool. In SyncExecutionStrategy, a PAUSE result
 * skips dispatching its ExecutionPoint.
 */
package com.quavifen.flow.execution.util;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.flow.debug.points.ControlPoint;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.UseMainThreadPool;
import com.quavifen.flow.internal.execution.spi.InternalExecution;
import com.quavifen.flow.message.MessageContext;

import java.util.Collection;

@UseMainThreadPool
public final class BreakFlow implements InternalExecution, ControlPoint {

  public static final String ID = BreakFlow.class.getSimpleName();

  public static final BreakFlow INSTANCE = new BreakFlow();

  private BreakFlow() {

  }

  @Override
  public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
    // The pause needs no state here; any handling of it happens in the caller.
    return ExecutionResult.PAUSE;
  }

  @Override
  public String toString() {
    return BreakFlow.class.getSimpleName();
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
   * @return An empty debug info
   */
  @Override
  public ActionResult invoke(Action action, Object... args) {
    // The action and args are ignored, so each action yields the same empty info.
    return new DebugInfo();
  }
}

package com.quavifen.flow.debug.points;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.flow.DebuggableFlowInfo;
import com.quavifen.flow.FlowInfo;
import com.quavifen.gsonmapper.annotations.GsonInclude;

import java.util.Collection;

/**
 * Debug point for a FlowInfo being added or removed. It delegates to the FlowInfo when that
 * FlowInfo is debuggable.
 */
public class FlowInfoPoint extends FlowDebugPoint {
  // 'FlowInfo'
  private final static String ID = FlowInfo.class.getSimpleName();

  public enum FlowInfoAction {ADD, REMOVE};

  // ID of the object
  private String identifier;

  // ADD or REMOVE event
  private FlowInfoAction action;

  // FlowInfo used for invoking actions
  private FlowInfo flowInfo;

  /**
   * Always an ADD event; the identifier is read from flowInfo, which must be non-null.
   */
  public FlowInfoPoint(FlowInfo flowInfo) {
    this.flowInfo = flowInfo;
    this.identifier = flowInfo.getIdentifier();
    this.action = FlowInfoAction.ADD;
  }

  /**
   * Carries no FlowInfo, so invoke can only report the identifier.
   */
  public FlowInfoPoint(String identifier, FlowInfoAction action) {
    this.identifier = identifier;
    this.action = action;
  }

  @GsonInclude(name="id")
  public String getID() {
    return ID;
  }

  public String getIdentifier() {
    return identifier;
  }

  public FlowInfoAction getAction() {
    return action;
  }

  /**
   * Return a list of supported Actions the system can take on the object represented by this Point
   *
   * @return a Collection of Action objects
   */
  @Override
  public Collection<? extends Action> getSupportedActions() {
    return CollectDebugInfo.ACTIONS;
  }

  /**
   * Get debug information for this <code>FlowInfo</code> instance.
   * @param action Action to take
   * @return result object
   */
  @Override
  public ActionResult invoke(Action action, Object... args) {
    // If FlowInfo is saved in this object, use it
    // Else, just send out the identifier
    if (flowInfo instanceof DebuggableFlowInfo) {
      // The FlowInfo supplies its own debug result for the action and args.
      return ((DebuggableFlowInfo) flowInfo).invoke(action, args);
    }
    else {
      // Fallback when flowInfo is null or not debuggable.
      DebugInfo debugInfo = new DebugInfo();
      debugInfo.setProperty("Identifier", identifier);
      return debugInfo;
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("FlowInfoPoint(");
    builder.append("Identifier=").append(identifier);
    builder.append("Action=").append(action);
    if (flowInfo != null) {
      builder.append("flowInfo=").append(flowInfo);
    }
    builder.append(')');
    return builder.toString();
  }
}

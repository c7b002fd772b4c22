package com.quavifen.flow.debug.points;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;

import java.util.Collection;
import java.util.Properties;

/**
 * Control point marking the return from a shared flow.
 */
public class FlowReturnPoint implements ControlPoint {

  public static final String ID = "FlowReturn";

  private final String name;

  public FlowReturnPoint(String flowName) {
    this.name = flowName;
  }

  public String getID() {
    return ID;
  }

  @Override
  public Collection<? extends Action> getSupportedActions() {
    // The flow-return object is a DebugInfo used to indicate the end
    // of a shared flow. It supports the CollectDebugInfo action
    return CollectDebugInfo.ACTIONS;
  }

  @Override
  public ActionResult invoke(Action action, Object... params) {
    // invoked to indicate a shared flow is returning; carries only the
    // shared flow name
    DebugInfo info = new DebugInfo();
    Properties props = new Properties();
    // Properties rejects null values, so a null flowName throws NullPointerException here.
    props.setProperty("shared.flow.name", name);
    info.setProperties(props);
    return info;
  }

  @Override
  public String toString() {
    return getID();
  }
}

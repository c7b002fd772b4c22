/*
 * A FlowCalloutPoint is a control point naming the shared flow being called. It does not extend
 * FlowDebugPoint, so invoke answers every action itself with the same one-property DebugInfo.
 */
package com.quavifen.flow.debug.points;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;

import java.util.Collection;
import java.util.Properties;

/**
 * A ControlPoint that represents a callout to a shared flow.
 */
public class FlowCalloutPoint implements ControlPoint {
    public FlowCalloutPoint(String sharedFlowName) {
        this.name = sharedFlowName;
    }

    public String getID() {
        return ID;
    }

    @Override
    public Collection<? extends Action> getSupportedActions() {
        return CollectDebugInfo.ACTIONS;
    }

    @Override
    public ActionResult invoke(Action action, Object... params) {
        DebugInfo info = new DebugInfo();
        Properties p = new Properties();
        // The name must be non-null, because Properties rejects null values.
        p.setProperty("shared.flow.name", name);
        // This replaces the DebugInfo's property set as a whole rather than adding to it.
        info.setProperties(p);
        return info;
    }

    public String toString() {
        // Only the fixed ID "FlowCallout" is printed, without the shared flow's name.
        return getID();
    }

    public static final String ID = "FlowCallout";
    private String name = null;
}

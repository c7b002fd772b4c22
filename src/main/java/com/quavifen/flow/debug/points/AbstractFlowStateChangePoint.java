/*
 * Debug points of this kind describe a transition between two flow states, which each subclass
 * reports through getFromState and getToState. For basic or verbose CollectDebugInfo, invoke puts
 * the two states into a DebugInfo. GetMessage is advertised as supported, but invoke passes it,
 * like any other action, to the inherited FlowDebugPoint handling.
 */
package com.quavifen.flow.debug.points;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.flow.debug.actions.GetMessage;
import com.quavifen.gsonmapper.annotations.GsonInclude;

import java.util.Arrays;
import java.util.Collection;

/**
 * A support class for <code>DebugPoint</code>s that represent a flow state change.
 */
public abstract class AbstractFlowStateChangePoint extends FlowDebugPoint {

    @GsonInclude(name = "id")
    public String getID() {
        return ID;
    }

    protected abstract String getFromState();

    protected abstract String getToState();

    @Override
    public Collection<? extends Action> getSupportedActions() {
        return Arrays.asList(CollectDebugInfo.BASIC, CollectDebugInfo.VERBOSE, GetMessage.INSTANCE);
    }

    @Override
    public ActionResult invoke(Action action, Object... params) {
        // Basic and verbose collection give the same two properties, because verbosity is not
        // checked here.
        if (CollectDebugInfo.ACTIONS.contains(action)) {
            DebugInfo debugInfo = new DebugInfo();
            debugInfo.setProperty("From", getFromState());
            debugInfo.setProperty("To", getToState());
            return debugInfo;
        }
        return super.invoke(action, params);
    }

    @Override
    public String toString() {
        // A subclass named Foo going from A to B prints as "Foo[A->B]", using the simple name of
        // the concrete class.
        return getClass().getSimpleName() + "[" + getFromState() + "->" + getToState() + "]";
    }

    private static final String ID = "StateChange";
}

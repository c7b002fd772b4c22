/*
 * An ErrorPoint captures a throwable together with the flow state in which the flow failed. It
 * renders both as debug info, whatever the action. Only verbose collection also walks into the
 * cause chain.
 */
package com.quavifen.flow.debug.points;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.flow.FlowState;
import com.quavifen.gsonmapper.annotations.GsonInclude;

import java.util.Collection;

public class ErrorPoint extends FlowDebugPoint implements ControlPoint {

    public ErrorPoint(Throwable e, FlowState state) {
        this.error = e;
        this.currentState = state;
    }

    @GsonInclude(name = "id")
    public String getID() {
        return ID;
    }

    @Override
    public Collection<? extends Action> getSupportedActions() {
        return CollectDebugInfo.ACTIONS;
    }

    /**
     * Returns the error
     */
    public Throwable getError() {
        return error;
    }

    /**
     * returns the current flow state in which the flow failed.
     */
    public FlowState getCurrentState() {
        return currentState;
    }

    @Override
    public ActionResult invoke(Action action, Object... params) {
        DebugInfo debugInfo = new DebugInfo();
        debugInfo.setProperty("type", "ErrorPoint");
        // Both the state and the error must be non-null, or these lines fail. String.valueOf turns
        // a null error message into the text "null".
        debugInfo.setProperty("state", currentState.name());
        debugInfo.setProperty("error", String.valueOf(error.getMessage()));
        debugInfo.setProperty("error.class", error.getClass().getName());
        // Verbose collection adds at most two cause levels. For example, an error wrapping an
        // IOException that wraps a SocketException yields error.cause and error.cause.cause, and
        // any deeper causes are dropped.
        if (action instanceof CollectDebugInfo && ((CollectDebugInfo) action).isVerbose()) {
            Throwable cause = error.getCause();
            if (cause != null) {
                debugInfo.setProperty("error.cause", cause.getMessage());
                cause = cause.getCause();
                if (cause != null) {
                    debugInfo.setProperty("error.cause.cause", cause.getMessage());
                }
            }
        }
        return debugInfo;
    }

    private static final String ID = "Error";
    private final Throwable error;
    private final FlowState currentState;
}

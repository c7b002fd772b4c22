package com.quavifen.flow.debug.points;

/**
 * The flow paused (a step goes on asynchronously).
 */
public class FlowPausedPoint extends AbstractFlowStateChangePoint {

    @Override
    protected String getFromState() {
        return "Running";
    }

    @Override
    protected String getToState() {
        return "Paused";
    }
}

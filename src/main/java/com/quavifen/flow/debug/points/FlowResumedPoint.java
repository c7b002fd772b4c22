package com.quavifen.flow.debug.points;

/**
 * The flow resumed after a pause.
 */
public class FlowResumedPoint extends AbstractFlowStateChangePoint {

    @Override
    protected String getFromState() {
        return "Paused";
    }

    @Override
    protected String getToState() {
        return "Running";
    }
}

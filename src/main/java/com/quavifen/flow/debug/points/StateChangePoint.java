/*
 * Reports a move between two flow states to the debug machinery. It gives each state's enum name
 * as the from and to text that AbstractFlowStateChangePoint asks for.
 */
package com.quavifen.flow.debug.points;

import com.quavifen.flow.FlowState;

/**
 * The flow moved from one state to another.
 */
public class StateChangePoint extends AbstractFlowStateChangePoint {

    private final FlowState from;
    private final FlowState to;

    public StateChangePoint(FlowState from, FlowState to) {
        this.from = from;
        this.to = to;
    }

    @Override
    protected String getFromState() {
        return from.name();
    }

    @Override
    protected String getToState() {
        return to.name();
    }
}

package com.quavifen.flow.debug.points;

import com.quavifen.flow.FlowState;
import com.quavifen.flow.execution.util.Goto;

/**
 * The flow went to another tree without leaving its state.
 */
public class GotoPoint extends AbstractFlowStateChangePoint {

    private final FlowState state;
    private final Goto gotoInstruction;

    public GotoPoint(FlowState state, Goto gotoInstruction) {
        this.state = state;
        this.gotoInstruction = gotoInstruction;
    }

    @Override
    protected String getFromState() {
        return state.name();
    }

    /** The name of the destination tree. */
    @Override
    protected String getToState() {
        return gotoInstruction.getDestinationTree().getName();
    }
}

/*
 * A decision tree labelled with the flow state's name, built with null for the next two arguments
 * and the ALL strategy, which also remembers the state it was built for.
 */
package com.quavifen.flow;

import com.quavifen.decisiontree.DecisionTree;
import com.quavifen.decisiontree.EvaluationStrategy;

public final class FlowStateDecisionTree extends DecisionTree {
    private final FlowState flowState;

    public FlowStateDecisionTree(FlowState flowState) {
        super(flowState.name(),null,null,EvaluationStrategy.ALL);
        this.flowState = flowState;
    }

    public FlowState getFlowState() {
        return flowState;
    }
}

/*
 * Builds a single ROOT decision tree with one FlowStateDecisionTree child for each FlowState, and
 * indexes those children by ordinal. getTree maps a state to its tree by direct array lookup.
 * getStateNode maps the other way by climbing parent links from any tree until it meets a state
 * node.
 */
package com.quavifen.flow.evaluation;

import com.quavifen.decisiontree.DecisionTree;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.FlowStateDecisionTree;

public class RootContext {
    private static final String ROOT_NODE_NAME = "ROOT";

    private final DecisionTree rootNode;
    private final DecisionTree[] flowStateTrees;

    public RootContext() {

        rootNode = DecisionTree.builder()
                .setTreeName(ROOT_NODE_NAME)
                .build();

        // Sized from the enum, so every FlowState ordinal has a slot and a new constant gets its
        // tree without any change here.
        flowStateTrees = new DecisionTree[FlowState.values().length];

        for (FlowState flowState : FlowState.values()) {
            DecisionTree stateNode = new FlowStateDecisionTree(flowState);
            rootNode.appendChildTree(stateNode);
            flowStateTrees[flowState.ordinal()] = stateNode;
        }
    }

    public DecisionTree getTree(FlowState flowState) {
        return flowStateTrees[flowState.ordinal()];
    }

    public FlowState getStateNode(DecisionTree tree) {
        while (tree != null) {
            if (tree instanceof FlowStateDecisionTree) {
                return ((FlowStateDecisionTree) tree).getFlowState();
            }
            tree = tree.getParent();
        }
        // Reached when tree is null or no ancestor is a state node, for example when starting from
        // the ROOT node itself.
        return null;
    }

    public DecisionTree getRootNode() {
        return rootNode;
    }
}

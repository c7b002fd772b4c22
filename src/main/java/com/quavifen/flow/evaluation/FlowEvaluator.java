/*
 * Moves a message flow through the decision trees held by a RootContext. setState and goTo point
 * the flow's FlowContext at a tree; they create the context on first use and reset it on later
 * calls. evaluate then pulls the next value from that context's iterator. For this reason evaluate
 * relies on a FlowContext already being attached to the flow, for example by setState or goTo.
 */
package com.quavifen.flow.evaluation;

import com.quavifen.decisiontree.DecisionTree;
import com.quavifen.decisiontree.DecisionTreeIterator;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.MessageFlowImpl;

public class FlowEvaluator {
    private final RootContext rootContext;

    /**
     * Builds its own RootContext, so trees from this evaluator are not shared with any other
     * evaluator.
     */
    public FlowEvaluator() {
        rootContext = new RootContext();
    }

    public FlowEvaluator(final RootContext rootContext) {
        this.rootContext = rootContext;
    }

    public void setState(MessageFlowImpl messageFlow, FlowState state) {
        if (messageFlow.getFlowContext() != null) {
            messageFlow.getFlowContext().resetTo(messageFlow.getContext(), state, rootContext.getTree(state));
        } else {
            FlowContext context = new FlowContext(messageFlow.getContext(), state, rootContext.getTree(state));
            messageFlow.setFlowContext(context);
        }
        // Only setState runs this check; goTo changes the tree without it.
        messageFlow.checkIsInPostClientFlow();
    }

    public Object evaluate(MessageFlowImpl messageFlow) {
        DecisionTreeIterator iterator = messageFlow.getFlowContext().getIterator();
        return iterator.nextValue();
    }

    public RootContext getRootContext() {
        return rootContext;
    }

    public void goTo(MessageFlowImpl messageFlow, DecisionTree destinationTree) {
        // The state is found by climbing from the destination tree to its nearest
        // FlowStateDecisionTree ancestor. If no such ancestor exists, the context is reset with a
        // null state.
        FlowState state = rootContext.getStateNode(destinationTree);
        if (messageFlow.getFlowContext() != null) {
            messageFlow.getFlowContext().resetTo(messageFlow.getContext(), state, destinationTree);
        } else {
            FlowContext context = new FlowContext(messageFlow.getContext(), state, destinationTree);
            messageFlow.setFlowContext(context);
        }
    }
}

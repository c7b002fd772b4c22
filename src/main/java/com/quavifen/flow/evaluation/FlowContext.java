/*
 * Holds a message flow's current FlowState together with the DecisionTreeIterator that walks that
 * state's decision tree over the flow's DataProvider. The constructor builds the iterator from the
 * tree. resetTo keeps the same iterator object and points it at a new tree and data provider.
 * setListener replaces the iterator with a copy, so a reference taken earlier from getIterator no
 * longer follows this context.
 */
package com.quavifen.flow.evaluation;

import com.quavifen.decisiontree.DecisionTree;
import com.quavifen.decisiontree.DecisionTreeIterator;
import com.quavifen.expressions.DataProvider;
import com.quavifen.expressions.Expression;
import com.quavifen.flow.FlowState;

public class FlowContext {

    private DecisionTreeIterator decisionTreeIterator;

    private FlowState flowState;

    /**
     * Notified of each expression evaluated while iterating the decision tree.
     */
    public interface Listener {
        void onEvaluate(String treeName, Expression expression, boolean expressionResult, Object value);
    }

    /**
     * Create and initialize a flow context for a message flow.
     */
    FlowContext(DataProvider dataProvider, FlowState flowState, DecisionTree tree) {
        this.flowState = flowState;
        this.decisionTreeIterator = tree.iterator(dataProvider);
    }

    public FlowState getState() {
        return flowState;
    }

    void resetTo(DataProvider dataProvider, FlowState state, DecisionTree tree) {
        this.flowState = state;
        decisionTreeIterator.resetTo(tree, dataProvider);
    }

    DecisionTreeIterator getIterator() {
        return this.decisionTreeIterator;
    }

    public void setListener(final Listener listener) {
        if (listener != null) {
            // The anonymous subclass overrides the onEvaluate hook so that each evaluated
            // expression is forwarded to the listener.
            this.decisionTreeIterator = new DecisionTreeIterator(decisionTreeIterator) {
                @Override
                protected void onEvaluate(final String treeName, Expression expression, boolean expressionResult,
                                          Object value) {
                    listener.onEvaluate(treeName, expression, expressionResult, value);
                }
            };
        } else {
            // A null listener still swaps in a fresh copy. The copy is a plain
            // DecisionTreeIterator, so any earlier listener hook is dropped.
            this.decisionTreeIterator = new DecisionTreeIterator(decisionTreeIterator);
        }
    }
}

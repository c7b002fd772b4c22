/*
 * Wraps the decision tree a flow should continue in. GotoPoint reads its destination tree's name
 * for debugging, and toString shows it as Goto(name).
 */
package com.quavifen.flow.execution.util;

import com.quavifen.decisiontree.DecisionTree;

/**
 * Moves the message flow to another decision tree.
 */
public class Goto {

    private final DecisionTree destinationTree;

    public Goto(DecisionTree destinationTree) {
        this.destinationTree = destinationTree;
    }

    public DecisionTree getDestinationTree() {
        return destinationTree;
    }

    @Override
    public String toString() {
        return "Goto(" + destinationTree.getName() + ")";
    }
}

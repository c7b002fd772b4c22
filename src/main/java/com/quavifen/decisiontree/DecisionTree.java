package com.quavifen.decisiontree;

import com.quavifen.expressions.DataProvider;
import com.quavifen.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a decision tree: an optional condition, an optional value and ordered children.
 * Its value and children are reached only when its condition holds (no condition holds).
 */
public class DecisionTree {

    final String name;
    final Expression condition;
    final Object value;
    final List<DecisionTree> children = new ArrayList<>();
    private DecisionTree parent;

    /** The strategy is always {@link EvaluationStrategy#ALL}: every child, in order. */
    public DecisionTree(String name, Expression condition, Object value, EvaluationStrategy strategy) {
        this.name = name;
        this.condition = condition;
        this.value = value;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void appendChildTree(DecisionTree child) {
        child.parent = this;
        children.add(child);
    }

    public DecisionTree getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public DecisionTreeIterator iterator(DataProvider dataProvider) {
        DecisionTreeIterator iterator = new DecisionTreeIterator();
        iterator.resetTo(this, dataProvider);
        return iterator;
    }

    public static class Builder {
        private String treeName;

        public Builder setTreeName(String treeName) {
            this.treeName = treeName;
            return this;
        }

        public DecisionTree build() {
            return new DecisionTree(treeName, null, null, EvaluationStrategy.ALL);
        }
    }
}

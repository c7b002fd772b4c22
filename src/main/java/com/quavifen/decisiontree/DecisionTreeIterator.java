package com.quavifen.decisiontree;

import com.quavifen.expressions.DataProvider;
import com.quavifen.expressions.EvaluationResult;
import com.quavifen.expressions.Expression;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Walks a decision tree depth first, returning the values of the nodes whose conditions hold.
 * Its position is a stack of frames, one per level: the nodes of that level and the next to visit.
 */
public class DecisionTreeIterator {

    private static final class Frame {
        final List<DecisionTree> nodes;
        int next;

        Frame(List<DecisionTree> nodes, int next) {
            this.nodes = nodes;
            this.next = next;
        }
    }

    private final Deque<Frame> stack = new ArrayDeque<>();
    private DataProvider dataProvider;

    DecisionTreeIterator() {
    }

    /** A copy that continues from the same position, independently of the original. */
    public DecisionTreeIterator(DecisionTreeIterator other) {
        this.dataProvider = other.dataProvider;
        for (Frame frame : other.stack) {
            stack.addLast(new Frame(frame.nodes, frame.next));
        }
    }

    /** Starts over at the top of the given tree. */
    public void resetTo(DecisionTree tree, DataProvider dataProvider) {
        this.dataProvider = dataProvider;
        stack.clear();
        stack.push(new Frame(Collections.singletonList(tree), 0));
    }

    /** The value of the next node whose condition holds, or null when the tree is done. */
    public Object nextValue() {
        while (!stack.isEmpty()) {
            Frame frame = stack.peek();
            if (frame.next >= frame.nodes.size()) {
                stack.pop();
                continue;
            }
            DecisionTree node = frame.nodes.get(frame.next++);
            boolean result = evaluate(node.condition);
            onEvaluate(node.name, node.condition, result, node.value);
            if (result) {
                stack.push(new Frame(node.children, 0));
                if (node.value != null) {
                    return node.value;
                }
            }
        }
        return null;
    }

    private boolean evaluate(Expression condition) {
        if (condition == null) {
            return true;
        }
        Object result = condition.evaluate(dataProvider);
        if (result instanceof EvaluationResult) {
            return ((EvaluationResult) result).isSuccess();
        }
        return Boolean.TRUE.equals(result);
    }

    /** Called for each node visited, with its condition (null when it has none) and its result. */
    protected void onEvaluate(String treeName, Expression expression, boolean expressionResult, Object value) {
    }
}

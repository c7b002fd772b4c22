/*
 * Tests how the decision tree iterator walks a tree built with the ALL strategy against fixed
 * data. It yields the values of nodes whose conditions hold, reports each evaluation through
 * onEvaluate, and skips the whole subtree under a false condition. It also checks that a copied
 * iterator advances on its own and that resetTo restarts in another tree.
 */
package com.quavifen.decisiontree;

import com.quavifen.expressions.ConstantExpression;
import com.quavifen.expressions.DataProvider;
import com.quavifen.expressions.EqualsExpression;
import com.quavifen.expressions.Expression;
import com.quavifen.expressions.JavaRegexExpression;
import com.quavifen.expressions.VariableExpression;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

public class DecisionTreeIteratorTest {

    /**
     * Fixed request data: verb GET and path /orders/7; Map.of gives null for any other key.
     */
    private static final DataProvider DATA = new DataProvider() {
        private final Map<String, String> values = Map.of("verb", "GET", "path", "/orders/7");

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T get(String key) {
            return (T) values.get(key);
        }
    };

    /**
     * A non-null parent gets the node appended, so the order of calls sets the sibling order that
     * the expected lists rely on.
     */
    private static DecisionTree node(DecisionTree parent, String name, Expression condition, Object value) {
        DecisionTree node = new DecisionTree(name, condition, value, EvaluationStrategy.ALL);
        if (parent != null) {
            parent.appendChildTree(node);
        }
        return node;
    }

    private static Expression verbIs(String verb) {
        return new EqualsExpression(new VariableExpression("verb"), new ConstantExpression(verb));
    }

    /**
     * Collects values until nextValue returns null, which it keeps doing once the walk is over.
     */
    private static List<Object> drain(DecisionTreeIterator iterator) {
        List<Object> values = new ArrayList<>();
        for (Object value = iterator.nextValue(); value != null; value = iterator.nextValue()) {
            values.add(value);
        }
        return values;
    }

    /** Depth first: a node's value, then its children, then its siblings; a false condition skips its subtree. */
    @Test
    public void walksDepthFirstSkippingFalseSubtrees() {
        DecisionTree root = node(null, "root", null, null);
        DecisionTree a = node(root, "a", verbIs("GET"), "A");
        node(a, "a1", null, "A1");
        DecisionTree a2 = node(a, "a2", verbIs("POST"), "A2");
        node(a2, "a2x", null, "A2X");
        DecisionTree b = node(root, "b", null, null);
        node(b, "b1", null, "B1");
        node(root, "c", new JavaRegexExpression(Pattern.compile("/orders/\\d+"), new VariableExpression("path")), "C");
        node(root, "d", new JavaRegexExpression(Pattern.compile("/users/.*"), new VariableExpression("path")), "D");
        List<String> evaluated = new ArrayList<>();
        // Records every evaluated node with its result; a node without a condition is reported
        // true.
        DecisionTreeIterator iterator = new DecisionTreeIterator(root.iterator(DATA)) {
            @Override
            protected void onEvaluate(String treeName, Expression expression, boolean result, Object value) {
                evaluated.add(treeName + "=" + result);
            }
        };

        // root and b have null values, so they yield nothing, but their children are still walked.
        // a2 needs POST, so A2 and A2X are skipped, and d's pattern fails on /orders/7.
        assertEquals(List.of("A", "A1", "B1", "C"), drain(iterator));
        // a2x is absent because a false condition stops evaluation of the whole subtree beneath
        // it.
        assertEquals(List.of("root=true", "a=true", "a1=true", "a2=false", "b=true", "b1=true", "c=true", "d=false"),
                evaluated);
        assertNull(iterator.nextValue());
    }

    /** A copy continues from the same position on its own; resetTo starts over in another tree. */
    @Test
    public void copyKeepsPositionAndResetToStartsOver() {
        DecisionTree first = node(null, "first", null, null);
        node(first, "x", null, "X");
        node(first, "y", null, "Y");
        DecisionTree second = node(null, "second", null, null);
        node(second, "z", verbIs("GET"), "Z");
        DecisionTreeIterator iterator = first.iterator(DATA);
        assertEquals("X", iterator.nextValue());

        // The copy starts after X and advances on its own, so both it and the original still yield
        // Y.
        DecisionTreeIterator copy = new DecisionTreeIterator(iterator);
        assertEquals("Y", copy.nextValue());
        assertNull(copy.nextValue());
        assertEquals("Y", iterator.nextValue());

        // resetTo rebinds the same iterator to a new root and data and starts again from the top.
        iterator.resetTo(second, DATA);
        assertEquals(List.of("Z"), drain(iterator));
        iterator.resetTo(first, DATA);
        assertEquals(List.of("X", "Y"), drain(iterator));
    }
}

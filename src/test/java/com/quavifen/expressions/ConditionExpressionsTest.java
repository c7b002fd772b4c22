/*
 * Exercises the condition expressions: a compound condition checked again at each step of a
 * message flow, comparison across types through DataTypeAdaptor including null operands, the
 * wildcard Pattern and its match weights, and the logic forms with their toString rendering.
 */
package com.quavifen.expressions;

import com.quavifen.expressions.util.DataTypeAdaptor;
import com.quavifen.flow.FlowFixture;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.regex.Pattern;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConditionExpressionsTest {

    /**
     * Every variable is unset here, because get returns null for all keys.
     */
    private static final DataProvider NO_DATA = new DataProvider() {
        @Override
        public <T extends Comparable<T>> T get(String key) {
            return null;
        }
    };

    @Test
    public void conditionOverRequestVariablesFollowsTheMessageContext() {
        FlowFixture fixture = new FlowFixture();
        LogicExpression condition = new AndExpression(
                new EqualsExpression(new VariableExpression("request.verb"), "POST"),
                new GreaterThanExpression(new VariableExpression("request.header.X-Count"), 5),
                new RegexMatchExpression(new RegexExpression(new Pattern("/orders/*"), new VariableExpression("request.path"))));
        List<String> ran = new ArrayList<>();
        fixture.append(FlowState.REQ_START, null, fixture.gotoState(FlowState.PROXY_REQ_FLOW));
        // Each guarded step checks the condition just before it runs.
        fixture.append(FlowState.PROXY_REQ_FLOW, condition, new FlowFixture.Step("first", Strategy.Sync,
                (mc, ec) -> { ran.add("first"); return ExecutionResult.SUCCESS; }));
        // This unconditional step lowers X-Count to "3" between the two guarded steps, so the
        // second check sees 3 > 5 as false and skips "second".
        fixture.append(FlowState.PROXY_REQ_FLOW, null, new FlowFixture.Step("change", Strategy.Sync,
                (mc, ec) -> { mc.setVariable("request.header.X-Count", "3"); return ExecutionResult.SUCCESS; }));
        fixture.append(FlowState.PROXY_REQ_FLOW, condition, new FlowFixture.Step("second", Strategy.Sync,
                (mc, ec) -> { ran.add("second"); return ExecutionResult.SUCCESS; }));
        fixture.append(FlowState.PROXY_REQ_FLOW, null, fixture.gotoState(FlowState.END));

        MessageContextImpl mc = fixture.newMessage("POST", "/orders/42?x=1");
        // The header is text: "12" against 5 by value is greater, whereas as text "12" would sort
        // below "5".
        mc.setVariable("request.header.X-Count", "12");
        mc.getMessageFlow().resume();

        assertEquals(List.of("first"), ran);
        assertEquals(FlowState.END, mc.getMessageFlow().getState());
        // Still false afterwards, since the variable keeps the value "3".
        assertFalse(condition.evaluate(mc));
        // Each binary comparison is wrapped in parentheses inside the and, but the regex match is
        // not.
        assertEquals("((request.verb equals POST) and (request.header.X-Count greater than 5)"
                + " and request.path matches /orders/*)", condition.toString());
    }

    @Test
    public void dataTypeAdaptorComparesAcrossTypes() {
        // numbers by value whatever their class, and against numeric text
        assertEquals(0, DataTypeAdaptor.compareTo(5, 5L));
        assertEquals(0, DataTypeAdaptor.compareTo(5, 5.0d));
        // As doubles both round to 2^63 and would compare equal, so a positive result shows that
        // longs are compared exactly.
        assertTrue(DataTypeAdaptor.compareTo(Long.MAX_VALUE, Long.MAX_VALUE - 1) > 0);
        assertTrue(DataTypeAdaptor.compareTo(2.5f, 2) > 0);
        assertEquals(0, DataTypeAdaptor.compareTo("10", 10));
        assertTrue(DataTypeAdaptor.compareTo(9, "10") < 0);
        // A leading space and a trailing zero still equal 1.5, so numeric text is compared by
        // value with surrounding space ignored.
        assertEquals(0, DataTypeAdaptor.compareTo(" 1.50", 1.5d));
        // text against text and non-numeric text against numbers as text
        assertTrue(DataTypeAdaptor.compareTo("10", "9") < 0);
        // "abc" is not numeric, so 10 is compared as the text "10", and '1' sorts before 'a'.
        assertTrue(DataTypeAdaptor.compareTo(10, "abc") < 0);
        // booleans against "true"/"false" in any case, else as text
        assertEquals(0, DataTypeAdaptor.compareTo(true, "TRUE"));
        // "false" is read as a boolean, and false sorts below true.
        assertTrue(DataTypeAdaptor.compareTo("false", true) < 0);
        // "yes" is not a boolean word, so "true" and "yes" compare as text and 't' comes before
        // 'y'.
        assertTrue(DataTypeAdaptor.compareTo(true, "yes") < 0);

        // null on either side, through each comparison (an unset variable is null)
        DataExpression unset = new VariableExpression("unset");
        // The results fit null being equal to null and below every value: unset > 1 is false and 1
        // > unset is true.
        assertTrue(new EqualsExpression(unset, unset).evaluate(NO_DATA));
        assertFalse(new EqualsExpression(unset, 1).evaluate(NO_DATA));
        assertFalse(new EqualsExpression(1, unset).evaluate(NO_DATA));
        assertFalse(new NotEqualsExpression(unset, unset).evaluate(NO_DATA));
        assertTrue(new NotEqualsExpression(unset, 1).evaluate(NO_DATA));
        assertTrue(new NotEqualsExpression(1, unset).evaluate(NO_DATA));
        assertFalse(new GreaterThanExpression(unset, unset).evaluate(NO_DATA));
        assertFalse(new GreaterThanExpression(unset, 1).evaluate(NO_DATA));
        assertTrue(new GreaterThanExpression(1, unset).evaluate(NO_DATA));
        assertTrue(new GreaterThanOrEqualExpression(unset, unset).evaluate(NO_DATA));
        assertFalse(new GreaterThanOrEqualExpression(unset, 1).evaluate(NO_DATA));
        assertTrue(new GreaterThanOrEqualExpression(1, unset).evaluate(NO_DATA));
        assertFalse(new LesserThanExpression(unset, unset).evaluate(NO_DATA));
        assertTrue(new LesserThanExpression(unset, 1).evaluate(NO_DATA));
        assertFalse(new LesserThanExpression(1, unset).evaluate(NO_DATA));
        assertTrue(new LesserThanOrEqualExpression(unset, unset).evaluate(NO_DATA));
        assertTrue(new LesserThanOrEqualExpression(unset, 1).evaluate(NO_DATA));
        assertFalse(new LesserThanOrEqualExpression(1, unset).evaluate(NO_DATA));
        // values through the comparisons
        assertTrue(new LesserThanOrEqualExpression("2.0", 2).evaluate(NO_DATA));
        assertFalse(new LesserThanExpression("2.0", 2).evaluate(NO_DATA));
        assertTrue(new GreaterThanOrEqualExpression(3L, "3").evaluate(NO_DATA));
    }

    @Test
    public void wildcardPatternMatchesAndWeighsBySpecificity() {
        // * spans slashes, so here it covers "b/x".
        assertTrue(new Pattern("/a/*/c").newMatcher("/a/b/x/c", null).matches());
        assertTrue(new Pattern("*ab").newMatcher("aab", null).matches());
        // * also matches empty input.
        assertTrue(new Pattern("*").newMatcher("", null).matches());
        assertTrue(new Pattern("a?c").newMatcher("abc", null).matches());
        // ? stands for exactly one character, so "ac" is too short.
        assertFalse(new Pattern("a?c").newMatcher("ac", null).matches());
        // Matching is anchored at the start of the input.
        assertFalse(new Pattern("/a/*").newMatcher("/b/a", null).matches());
        // The whole input must be matched, so the trailing "d" fails.
        assertFalse(new Pattern("abc").newMatcher("abcd", null).matches());

        Map<String, String> vars = Map.of("path", "/a/bc");
        DataProvider data = new DataProvider() {
            @SuppressWarnings("unchecked")
            @Override
            public <T extends Comparable<T>> T get(String key) {
                return (T) vars.get(key);
            }
        };
        DataExpression path = new VariableExpression("path");
        PatternMatchResult broad = new RegexExpression(new Pattern("/a/*"), path).evaluate(data);
        PatternMatchResult narrow = new RegexExpression(new Pattern("/a/b?"), path).evaluate(data);
        PatternMatchResult miss = new RegexExpression(new Pattern("/x/*"), path).evaluate(data);
        // A constant 7 is not text, so even "*" gives no success.
        PatternMatchResult notText = new RegexExpression(new Pattern("*"), new ConstantExpression(7)).evaluate(data);
        // The expected weights equal each pattern's count of non-wildcard characters: "/a/" is 3
        // and "/a/b" is 4.
        assertEquals(3, broad.getWeight());
        assertEquals(4, narrow.getWeight());
        // The heavier match compares greater, and any success compares above a miss.
        assertTrue(narrow.compareTo(broad) > 0 && broad.compareTo(narrow) < 0);
        assertTrue(broad.compareTo(miss) > 0 && miss.compareTo(broad) < 0);
        assertFalse(miss.isSuccess() || notText.isSuccess());
        // JavaRegexExpression takes java.util.regex syntax, where b+ means one or more b.
        assertTrue(new RegexMatchExpression(new JavaRegexExpression(java.util.regex.Pattern.compile("/a/b+c"), path))
                .evaluate(data));
    }

    @Test
    public void logicFormsEvaluateAndRender() {
        LogicExpression t = new EqualsExpression(1, 1);
        LogicExpression f = new EqualsExpression(1, 2);
        assertTrue(new AndExpression(t, t, t).evaluate(NO_DATA));
        assertFalse(new AndExpression(t, f, t).evaluate(NO_DATA));
        // A null operand array evaluates to false rather than throwing.
        assertFalse(new AndExpression((LogicExpression[]) null).evaluate(NO_DATA));
        // Plain booleans can be mixed with expressions as operands.
        assertTrue(new AndExpression(true, t).evaluate(NO_DATA));
        assertFalse(new AndExpression(t, false).evaluate(NO_DATA));
        assertFalse(new AndExpression(true, false).evaluate(NO_DATA));
        assertTrue(new OrExpression(f, f, t).evaluate(NO_DATA));
        assertFalse(new OrExpression(f, f).evaluate(NO_DATA));
        assertTrue(new OrExpression(false, t).evaluate(NO_DATA));
        assertTrue(new OrExpression(f, true).evaluate(NO_DATA));
        assertFalse(new OrExpression(false, false).evaluate(NO_DATA));
        assertTrue(new NotExpression(f).evaluate(NO_DATA));
        assertFalse(new NotExpression(true).evaluate(NO_DATA));
        assertTrue(new ContainsExpression(List.of("a", "b"), new ConstantExpression("b")).evaluate(NO_DATA));
        // A null candidate is not found in the list.
        assertFalse(new ContainsExpression(List.of("a", "b"), (Object) null).evaluate(NO_DATA));
        // Either side may be a plain string or an expression.
        assertTrue(new StartsWithExpression(new ConstantExpression("/v1/x"), "/v1").evaluate(NO_DATA));
        assertFalse(new StartsWithExpression("/v2/x", new ConstantExpression("/v1")).evaluate(NO_DATA));

        // not renders as not(...), and each comparison and the whole expression sit in
        // parentheses.
        assertEquals("((1 equals 1) or (not(1 equals 2)))", new OrExpression(t, new NotExpression(f)).toString());
        assertEquals("(true and (1 equals 1))", new AndExpression(true, t).toString());
        assertEquals("(not(false))", new NotExpression(false).toString());
        // A string constant is quoted and the number 2 is not.
        assertEquals("(\"a\" not equals 2)", new NotEqualsExpression(new ConstantExpression("a"), 2).toString());
    }
}

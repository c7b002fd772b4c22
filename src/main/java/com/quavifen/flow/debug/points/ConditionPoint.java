/*
 * A ConditionPoint records one evaluated condition: the expression, its boolean outcome, the tree
 * name and the variable accesses seen while it was evaluated. invoke has two paths.
 * CollectVariableAccess returns the access record, masked for a debug session when a flow and a
 * session name are passed. Every other action gets a DebugInfo that describes the expression.
 */
package com.quavifen.flow.debug.points;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.expressions.Expression;
import com.quavifen.flow.MessageFlowImpl;
import com.quavifen.flow.debug.DebugMaskDataMessageFlowUtil;
import com.quavifen.flow.debug.actions.CollectVariableAccess;
import com.quavifen.flow.debug.results.VariableAccess;
import com.quavifen.gsonmapper.annotations.GsonInclude;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A DebugPoint that represents the evaluation of a condition.
 */
public class ConditionPoint extends FlowDebugPoint {

    /**
     * A null accessList leaves the access record empty. Otherwise its entries are added to the
     * list owned by this point's own VariableAccess.
     */
    public ConditionPoint(String tree, Expression condition, boolean result, List<VariableAccess.Access> accessList) {
        this.treeName = tree;
        this.expression = condition;
        this.expressionResult = result;

        if (accessList != null) {
            variableAccess.getAccessList().addAll(accessList);
        }
    }

    public Expression getExpression() {
        return expression;
    }

    public String getTree() {
        return treeName;
    }

    public boolean isExpressionResult() {
        return expressionResult;
    }

    public VariableAccess getVariableAccess() {
        return variableAccess;
    }

    @GsonInclude(name = "id")
    public String getID() {
        return ID;
    }

    @Override
    public Collection<? extends Action> getSupportedActions() {
        return Arrays.asList(CollectDebugInfo.BASIC, CollectDebugInfo.VERBOSE, CollectVariableAccess.INSTANCE);
    }

    @Override
    public ActionResult invoke(Action action, Object... params) {
        if (action instanceof CollectVariableAccess) {
            // Callers must pass at least two params: params[0] is the MessageFlowImpl and
            // params[1] is the session name. If either is null, the record is returned without
            // masking.
            if(params[0] != null && params[SESSION_NAME_INDEX] != null) {
                MessageFlowImpl messageFlow = (MessageFlowImpl) params[0];
                DebugMaskDataMessageFlowUtil.maskDebugDataInVariableAccess(messageFlow, variableAccess, params[SESSION_NAME_INDEX].toString());
            }
            return variableAccess;
        }
        // Any action other than CollectVariableAccess reaches this code, including both
        // CollectDebugInfo levels, so expression must be non-null here. The outcome is stored as
        // text, so true becomes "true".
        DebugInfo debugInfo = new DebugInfo();
        debugInfo.setProperty("Expression", expression.toString());
        debugInfo.setProperty("ExpressionResult", String.valueOf(expressionResult));
        debugInfo.setProperty("Tree", treeName);
        return debugInfo;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ConditionPoint(");
        sb.append(", expression=").append(expression);
        sb.append(", result='").append(expressionResult).append('\'');
        sb.append(", tree='").append(treeName).append('\'');
        sb.append(')');
        return sb.toString();
    }

    /**
     * Created once per point and filled by the constructor, so every CollectVariableAccess call
     * hands back this same object.
     */
    private final VariableAccess variableAccess = new VariableAccess();
    private boolean expressionResult;
    private Expression expression;
    private String treeName;

    private static final String ID = "Condition";

    /**
     * This is the position in invoke's params that holds the debug session name.
     */
    private static final int SESSION_NAME_INDEX = 1;
}

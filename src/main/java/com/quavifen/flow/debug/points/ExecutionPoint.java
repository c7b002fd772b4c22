/*
 * An ExecutionPoint records one execution step: the execution, its optional guarding expression
 * and the expression's outcome, the ExecutionResult and the variable accesses seen. For
 * CollectVariableAccess, invoke returns an access record, taking it from the message flow when the
 * execution is an async StrategySelector, and masks it per session. For other actions it starts a
 * DebugInfo and, when the execution is itself a Point supporting the action, merges in that
 * point's info plus the result details. Otherwise it defers to FlowDebugPoint and falls back to
 * the partial DebugInfo.
 */
package com.quavifen.flow.debug.points;

import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.debug.actions.DebugInfo;
import com.quavifen.debug.spi.Action;
import com.quavifen.debug.spi.ActionResult;
import com.quavifen.debug.spi.Point;
import com.quavifen.expressions.Expression;
import com.quavifen.flow.MessageFlow;
import com.quavifen.flow.MessageFlowImpl;
import com.quavifen.flow.debug.DebugMaskDataMessageFlowUtil;
import com.quavifen.flow.debug.actions.CollectVariableAccess;
import com.quavifen.flow.debug.actions.GetMessage;
import com.quavifen.flow.debug.results.VariableAccess;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.execution.spi.StrategySelector;
import com.quavifen.flow.internal.execution.spi.InternalExecution;
import com.quavifen.gsonmapper.annotations.GsonInclude;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Represents an execution that happened in the flow.
 */
public class ExecutionPoint extends FlowDebugPoint {

    public ExecutionPoint(Execution execution, Expression expression, boolean expressionResult, ExecutionResult result, List<VariableAccess.Access> accessList) {
        this.execution = execution;
        this.expression = expression;
        this.expressionResult = expressionResult;
        this.result = result;

        if (accessList != null) {
            variableAccess.getAccessList().addAll(accessList);
        }
    }

    @GsonInclude(name = "id")
    public String getID() {
        return ID;
    }

    @Override
    public Collection<? extends Action> getSupportedActions() {
        return Arrays.asList(CollectDebugInfo.BASIC, CollectDebugInfo.VERBOSE, GetMessage.INSTANCE, CollectVariableAccess.INSTANCE);
    }

    /**
     * Returns the execution that was attempted
     */
    public Execution getExecution() {
        return execution;
    }

    /**
     * Returns the result of the execution
     */
    public ExecutionResult getResult() {
        return result;
    }

    /**
     * A null list keeps the current entries. A non-null list replaces them entirely, including
     * with an empty list.
     */
    public void updateVariableAccess(List<VariableAccess.Access> accessList) {
        if (accessList != null) {
            variableAccess.getAccessList().clear();
            variableAccess.getAccessList().addAll(accessList);
        }
    }

    @Override
    public ActionResult invoke(Action action, Object... params) {
        if (action instanceof CollectVariableAccess) {
            // Async executions record their variable accesses on the message flow instead
            VariableAccess debugVarAccess = variableAccess;
            // The flow's list is copied into a new VariableAccess, so the stored record is left
            // unchanged. If the flow is not a MessageFlowImpl, or its list is null, the stored
            // record is used instead.
            if(execution instanceof StrategySelector) {
                StrategySelector ss = (StrategySelector) execution;
                if(ss.isAsync()) {
                    MessageFlow messageFlow = (MessageFlow) params[0];
                    if(messageFlow instanceof MessageFlowImpl) {
                        MessageFlowImpl mf = (MessageFlowImpl) messageFlow;
                        List<VariableAccess.Access> list = mf.getVariableAccessList();
                        if(list != null) {
                            debugVarAccess = new VariableAccess();
                            debugVarAccess.getAccessList().addAll(list);
                        }
                    }
                }
            }
            // Masking applies to whichever record was chosen above. A null flow or session name
            // returns that record without masking.
            if(params[0] != null && params[SESSION_NAME_INDEX] != null) {
                MessageFlowImpl messageFlow = (MessageFlowImpl) params[0];
                DebugMaskDataMessageFlowUtil.maskDebugDataInVariableAccess(messageFlow, debugVarAccess, params[SESSION_NAME_INDEX].toString());
            }
            return debugVarAccess;
        }
        DebugInfo debugInfo = new DebugInfo();
        // An execution without a guarding expression omits both expression properties.
        if (expression != null) {
            debugInfo.setProperty("expression", expression.toString());
            debugInfo.setProperty("expressionResult", String.valueOf(expressionResult));
        }
        debugInfo.setProperty("type", execution.getClass().getSimpleName());
        if (execution instanceof Point) {
            // Only an execution that is a Point and supports this action gets the detailed path.
            // Any other case goes on to the superclass call below.
            if (((Point) execution).getSupportedActions().contains(action)) {
                ActionResult executionDebugInfo = ((Point) execution).invoke(action, params);

                if (executionDebugInfo instanceof DebugInfo) {
                    DebugInfo di = (DebugInfo) executionDebugInfo;
                    debugInfo.setChild(di);
                    // The child's properties are copied onto the top level. The type is then set
                    // again so that a child property named "type" cannot replace the execution's
                    // class name.
                    debugInfo.getProperties().putAll(di.getProperties());
                }
                debugInfo.setProperty("type", execution.getClass().getSimpleName());
                MessageFlow mf = (MessageFlow) params[0];
                boolean response = mf.getExecutionContext().isRequestFlow();
                // params[0] must be the MessageFlow here. A request flow gives "request", and
                // anything else gives "response".
                debugInfo.setProperty("enforcement", response ? "request" : "response");
                debugInfo.setProperty("internal", String.valueOf(execution instanceof InternalExecution));
                // Result properties are merged after the child's, so they win on equal keys. The
                // cause message is written under "error", and a null message becomes "null".
                if (result != null) {
                    debugInfo.setProperty("result", String.valueOf(result.isSuccess()));
                    debugInfo.setProperty("action", result.getAction().name());
                    if (result.getProperties() != null) {
                        debugInfo.getProperties().putAll(result.getProperties());
                    }
                    if (result.getCause() != null) {
                        debugInfo.getProperties().setProperty("error", String.valueOf(result.getCause().getMessage()));
                    }
                }
                return debugInfo;
            }
        }
        // This local result hides the field. If the superclass returns null, the DebugInfo built
        // so far, with the type and any expression properties, is returned.
        ActionResult result = super.invoke(action, params);
        return result != null ? result : debugInfo;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ExecutionPoint(");
        sb.append(", type='").append(execution.getClass().getSimpleName()).append('\'');
        sb.append(", result=").append(result);
        sb.append(')');
        return sb.toString();
    }

    private final VariableAccess variableAccess = new VariableAccess();
    private final ExecutionResult result;
    private final Execution execution;
    private final Expression expression;
    private final boolean expressionResult;

    /**
     * The ID equals the simple name of the Execution interface, "Execution".
     */
    public static final String ID = Execution.class.getSimpleName();
    private static final int SESSION_NAME_INDEX = 1;
}

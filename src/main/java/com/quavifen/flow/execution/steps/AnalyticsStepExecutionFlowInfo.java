/*
 * Immutable record of the current step's flow state, flow name, policy name and policy type,
 * identified as "currentstep". SyncExecutionStrategy looks up a read-only copy by that identifier
 * to attribute step duration to a flow and policy. getValue maps three name keys to fields.
 */
package com.quavifen.flow.execution.steps;

import com.quavifen.flow.FlowInfo;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.message.MessageContext;

public class AnalyticsStepExecutionFlowInfo implements FlowInfo {

    /**
     * SyncExecutionStrategy fetches this object by this identifier.
     */
    public static final String IDENTIFIER = "currentstep";
    public static final String POLICY_NAME = "policyname";
    public static final String FLOW_NAME = "flowname";
    public static final String FLOW_STATE = "flowstate";

    private final String policyName;
    private final String policyType;
    private final String flowName;
    private final FlowState flowState;

    public AnalyticsStepExecutionFlowInfo(FlowState flowState, String flowName, String policyName, String policyType) {
        this.flowName = flowName;
        this.flowState = flowState;
        this.policyName = policyName;
        this.policyType = policyType;
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue(String name, MessageContext messageContext) {
        // Unknown names give null; policyType has no key, so it is reachable only through
        // getPolicyType.
        Object value = null;

        if (POLICY_NAME.equals(name)) {
            value = policyName;
        } else if (FLOW_NAME.equals(name)) {
            value = flowName;
        } else if (FLOW_STATE.equals(name)) {
            value = flowState;
        }

        // The cast is unchecked: for "flowstate" the value is a FlowState, so a caller expecting
        // String fails with ClassCastException on assignment.
        return (T)value;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getPolicyType() {
        return policyType;
    }

    public String getFlowName() {
        return flowName;
    }

    public FlowState getFlowState() {
        return flowState;
    }

}

/*
 * Records why a message flow faulted and exposes those facts as execution variables. setFaultCode
 * and setFaultCause set the error flag and classify the fault as a policy error, a target error or
 * neither. For a policy fault, the policy and flow names are also copied once from the analytics
 * step info. getValue maps each predefined execution variable to these fields, and publishMetrics
 * copies the same details into internal variables and reports them to the server metrics service.
 */
package com.quavifen.flow.exception;

import com.quavifen.flow.DebuggableFlowInfo;
import com.quavifen.flow.Fault;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.PredefinedVariable;
import com.quavifen.flow.PredefinedVariables;
import com.quavifen.flow.VarNameCache;
import com.quavifen.flow.execution.steps.AnalyticsStepExecutionFlowInfo;
import com.quavifen.flow.internal.execution.InternalMessageContext;
import com.quavifen.flow.internal.execution.InternalVariables;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.statistics.FlowMetrics;
import com.quavifen.kernel.exceptions.spi.ErrorCategory;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.UncheckedException;
import com.quavifen.server.metrics.identifiers.RevisionIdentifier;
import com.quavifen.server.metrics.service.ServerMetricsService;

/**
 * Exposes variables related to fault/exception handling.
 */
public class ExecutionFlowInfo extends DebuggableFlowInfo {

  /**
   * These are the names returned by listVariables. Metrics names are not in this list, even though
   * getValue answers them.
   */
  private static final String[] VARIABLES =
      new String[] {
        PredefinedVariables.EXECUTION.IS_APIGEE_FAULT.name(),
        PredefinedVariables.EXECUTION.FAULT_CODE.name(),
        PredefinedVariables.EXECUTION.IS_POLICY_ERROR.name(),
        PredefinedVariables.EXECUTION.IS_TARGET_ERROR.name(),
        PredefinedVariables.EXECUTION.IS_ERROR.name(),
        PredefinedVariables.EXECUTION.FAULT_POLICY_NAME.name(),
        PredefinedVariables.EXECUTION.FAULT_FLOW_NAME.name(),
        PredefinedVariables.EXECUTION.FAULT_FLOW_STATE.name()
      };

  public static final String IDENTIFIER = "execution";

  public static final String DEPRECATED_IDENTIFIER = "apigee.edge.execution";

  private String faultCode;
  private boolean apigeeFault;
  private boolean targetError;
  private boolean policyError;
  private boolean error;
  private String faultPolicyName;
  private String faultPolicyType;
  private String faultFlowName;
  private FlowState faultFlowState;
  private FlowMetrics flowMetrics;

  public void setFaultCode(String faultCode) {
    this.faultCode = faultCode;
    // Setting any code, even null, marks the flow as errored.
    this.error = true;
  }

  public void setApigeeFault(boolean isApigeeFault) {
    this.apigeeFault = isApigeeFault;
  }

  public boolean getApigeeFault() {
    return this.apigeeFault;
  }

  public void setFlowMetrics(FlowMetrics flowMetrics) {
    this.flowMetrics = flowMetrics;
  }

  public void setFaultCause(Fault fault, MessageContext messageContext) {
    if (fault == null) {
      return;
    }

    // Any non-null fault marks an error before it is classified. The Step, Target and Transport
    // branches only ever set flags to true, so repeated calls add up: a Step fault followed by a
    // Target fault leaves both policyError and targetError true.
    this.error = true;

    Fault.Category faultCategory = fault.getCategory();
    if (Fault.Category.Step.equals(faultCategory)) {
      // fault is due to a policy step
      this.policyError = true;
      recordPolicyFault(messageContext);
    } else if (Fault.Category.Target.equals(faultCategory)) {
      // fault is due to a target response
      this.targetError = true;
    } else if (Fault.Category.Transport.equals(faultCategory)) {
      // fault is due to a transport error
      if (!messageContext.getClientConnection().isConnectionBroken() && !fault.isProxyError()) {
        this.targetError = true;
      }
    } else {
      // can fault cause be derived from underlying exception
      Throwable ex = fault.getException();
      // In any other category, targetError is overwritten to match whether the exception's
      // category is TARGET_ERROR. Exceptions that are not UncheckedException leave it as it was.
      if (ex instanceof UncheckedException) {
        ErrorDetails errorDetails = ((UncheckedException) ex).getErrorDetails();
        this.targetError = errorDetails.getCategory() == ErrorCategory.TARGET_ERROR;
      }
    }
  }

  private void recordPolicyFault(MessageContext messageContext) {
    // This reads through this object's own getValue, which returns this.faultPolicyName, so the
    // details of the first recorded policy fault are kept.
    String faultPolicyName =
        getValue(PredefinedVariables.EXECUTION.FAULT_POLICY_NAME.name(), messageContext);

    if (faultPolicyName == null) {
      // fault has not yet been recorded ... record it now
      AnalyticsStepExecutionFlowInfo analyticsStepExecutionFlowInfo =
          (AnalyticsStepExecutionFlowInfo)
              ((InternalMessageContext) messageContext)
                  .getReadOnlyCopy(AnalyticsStepExecutionFlowInfo.IDENTIFIER);
      // With no analytics step info, the policy and flow names stay null.
      if (analyticsStepExecutionFlowInfo != null) {
        this.faultPolicyName = analyticsStepExecutionFlowInfo.getPolicyName();
        this.faultFlowName = analyticsStepExecutionFlowInfo.getFlowName();
        this.faultFlowState = analyticsStepExecutionFlowInfo.getFlowState();
        this.faultPolicyType = analyticsStepExecutionFlowInfo.getPolicyType();
      }
    }
  }

  @Override
  public String getIdentifier() {
    return IDENTIFIER;
  }

  @Override
  public <T> T getValue(String name, MessageContext messageContext) {
    PredefinedVariable var = PredefinedVariables.EXECUTION.find(name);
    Object value = null;

    if (var != null) {
      if (var == PredefinedVariables.EXECUTION.FAULT_CODE) {
        value = faultCode;
      } else if (var == PredefinedVariables.EXECUTION.IS_APIGEE_FAULT) {
        // Boolean flags are exposed as the integers 1 and 0, not as Boolean values.
        value = apigeeFault ? 1 : 0;
      } else if (var == PredefinedVariables.EXECUTION.IS_POLICY_ERROR) {
        value = policyError ? 1 : 0;
      } else if (var == PredefinedVariables.EXECUTION.IS_TARGET_ERROR) {
        value = targetError ? 1 : 0;
      } else if (var == PredefinedVariables.EXECUTION.IS_ERROR) {
        value = error ? 1 : 0;
      } else if (var == PredefinedVariables.EXECUTION.FAULT_POLICY_NAME) {
        value = faultPolicyName;
      } else if (var == PredefinedVariables.EXECUTION.FAULT_FLOW_NAME) {
        value = faultFlowName;
      } else if (var == PredefinedVariables.EXECUTION.FAULT_FLOW_STATE) {
        value = faultFlowState;
      }
    } else if (name.startsWith(PredefinedVariables.EXECUTION.METRICS.name())) {
      if (flowMetrics != null) {
        name = VarNameCache.sliceAfterFirstDot(name);
        value = flowMetrics.getStats(name);
      }
    }
    // This is an unchecked cast: a caller expecting the wrong T gets a ClassCastException at its
    // own assignment, not here.
    return (T) value;
  }

  @Override
  public String[] listVariables() {
    return VARIABLES;
  }

  public void publishMetrics(InternalMessageContext messageContext) {
    InternalVariables internalVariables = messageContext.getInternalVariables();
    internalVariables.put("X-Apigee-fault-code", faultCode);
    internalVariables.put("X-Apigee-fault-flag", String.valueOf(apigeeFault));
    // Unlike getFaultSource, this falls back to policy whenever targetError is false, even if no
    // fault was recorded.
    internalVariables.put("X-Apigee-fault-source", targetError ? "target" : "policy");
    // Built by concatenation, so unrecorded fields appear as null/null.
    internalVariables.put("X-Apigee-fault-policy", faultPolicyType + "/" + faultPolicyName);
    internalVariables.put("X-Apigee-fault-flow", faultFlowName);

    RevisionIdentifier revisionIdentifier = messageContext.getIdentifier();
    internalVariables.put("X-Apigee-fault-revision", revisionIdentifier.getSimpleName());

    ServerMetricsService serverMetricsService =
        messageContext.getService(ServerMetricsService.class);
    // Reports the three fault flags for the revision's application to the current server metrics.
    serverMetricsService
        .getCurrent()
        .recordFault(
            revisionIdentifier.getApplicationIdentifier(),
            this.apigeeFault,
            this.targetError,
            this.policyError);
  }

  public String getFaultSource() {
    // Target takes precedence when both flags are set, and an empty string means neither was set.
    if (this.targetError) return "target";
    if (this.policyError) return "policy";
    return "";
  }
}

/*
 * Error descriptors for flow execution failures. All four share severity NONE, component
 * FLOW_EXECUTION, category VALIDATION_ERROR and fault flag NO.
 */
package com.quavifen.flow;

import com.quavifen.kernel.exceptions.spi.ErrorCategory;
import com.quavifen.kernel.exceptions.spi.ErrorComponent;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.FaultFlag;
import com.quavifen.kernel.exceptions.spi.Severity;

public interface ErrorCodes {
  /**
   * Prefixed to every key below, so API_TIMED_OUT gets the key flow.APITimedOut. Changing the
   * prefix changes all four keys.
   */
  String _NAMESPACE_ = "flow.";
   ErrorDetails INVALID_HOST_HEADER = new ErrorDetails(_NAMESPACE_ + "InvalidHostHeader", Severity.NONE, ErrorComponent.FLOW_EXECUTION, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
   ErrorDetails API_TIMED_OUT = new ErrorDetails(_NAMESPACE_ + "APITimedOut", Severity.NONE, ErrorComponent.FLOW_EXECUTION, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
   ErrorDetails STACK_OVERFLOW = new ErrorDetails(_NAMESPACE_ + "StackOverFlow", Severity.NONE, ErrorComponent.FLOW_EXECUTION, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
   ErrorDetails SHARED_FLOW_NOT_FOUND =new ErrorDetails(_NAMESPACE_ + "SharedFlowNotFound", Severity.NONE, ErrorComponent.FLOW_EXECUTION, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);

}

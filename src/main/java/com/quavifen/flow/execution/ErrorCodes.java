/*
 * Error details for flow execution, each identified by the namespace plus a name; for example,
 * ASYNC_TASK_CANCELLED has the id "flow.execution.AsyncTaskCancelled".
 */
package com.quavifen.flow.execution;

import com.quavifen.kernel.exceptions.spi.ErrorCategory;
import com.quavifen.kernel.exceptions.spi.ErrorComponent;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.FaultFlag;
import com.quavifen.kernel.exceptions.spi.Severity;

public interface ErrorCodes {
    String _NAMESPACE_ = "flow.execution.";

    ErrorDetails EXECUTION_RETURNED_FAILURE = new ErrorDetails(_NAMESPACE_ + "ExecutionReturnedFailure",
            Severity.NONE, ErrorComponent.FLOW_EXECUTION, ErrorCategory.FLOW_ERROR, FaultFlag.NO);

    /**
     * Used by both cancellation handlers; it is the only entry with FaultFlag.YES and the
     * SERVICE_FAILURE category.
     */
    ErrorDetails ASYNC_TASK_CANCELLED = new ErrorDetails(_NAMESPACE_ + "AsyncTaskCancelled",
            Severity.NONE, ErrorComponent.FLOW_EXECUTION, ErrorCategory.SERVICE_FAILURE, FaultFlag.YES);

    ErrorDetails MALFORMED_OBJECT_NAME = new ErrorDetails(_NAMESPACE_ + "MalformedObjectName",
            Severity.NONE, ErrorComponent.FLOW_EXECUTION, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
}

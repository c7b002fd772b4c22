/*
 * Defines error details for message flow. Each code is the namespace plus a suffix, so
 * THREAD_POOL_CAPACITY has the code message.flow.ThreadPoolCapacity. It is reported as a service
 * failure of the message processor runtime, with the fault flag set and severity NONE.
 */
package com.quavifen.flow.exception;

import com.quavifen.kernel.exceptions.spi.ErrorCategory;
import com.quavifen.kernel.exceptions.spi.ErrorComponent;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.FaultFlag;
import com.quavifen.kernel.exceptions.spi.Severity;

public interface ErrorCodes {
  String _NAMESPACE_ = "message.flow.";

  ErrorDetails THREAD_POOL_CAPACITY =
      new ErrorDetails(
          _NAMESPACE_ + "ThreadPoolCapacity",
          Severity.NONE,
          ErrorComponent.MESSAGE_PROCESSOR_RUNTIME,
          ErrorCategory.SERVICE_FAILURE,
          FaultFlag.YES);
}

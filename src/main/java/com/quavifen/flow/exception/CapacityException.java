/*
 * An unchecked exception for capacity errors, built from ErrorDetails plus the parameters used to
 * fill in its message.
 */
package com.quavifen.flow.exception;

import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.UncheckedException;

public class CapacityException extends UncheckedException {

  public CapacityException(final ErrorDetails code,
                           final Object[] messageParameters) {
    super(code, messageParameters);
  }
}

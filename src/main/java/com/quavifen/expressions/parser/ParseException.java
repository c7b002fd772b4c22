/*
 * Exception raised for parse failures, carrying an ErrorDetails descriptor with optional message
 * parameters, error contexts and cause. Every constructor passes its arguments unchanged to the
 * matching UncheckedException constructor.
 */
package com.quavifen.expressions.parser;

import com.quavifen.kernel.exceptions.spi.ErrorContext;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.UncheckedException;

public class ParseException extends UncheckedException {

  /**
   * Message parameters are varargs here, so a call with none passes an empty array. Use the
   * array-taking constructors below to also supply contexts or a cause.
   */
  public ParseException(ErrorDetails errorDetails, Object... messageParameters) {
    super(errorDetails, messageParameters);
  }

  public ParseException(ErrorDetails errorDetails, Object[] messageParameters, ErrorContext[] errorContexts) {
    super(errorDetails, messageParameters, errorContexts);
  }

  public ParseException(ErrorDetails errorDetails, Throwable cause) {
    super(errorDetails, cause);
  }

  public ParseException(ErrorDetails errorDetails, Object[] messageParameters, Throwable cause) {
    super(errorDetails, messageParameters, cause);
  }

  public ParseException(ErrorDetails errorDetails, Object[] messageParameters, Throwable cause, ErrorContext... errorContexts) {
    super(errorDetails, messageParameters, cause, errorContexts);
  }

}

/*
 * A flow-specific UncheckedException built from error details, optional message parameters and an
 * optional cause. The first three constructors pass a one-element error-context array holding
 * null, while the last passes every argument through unchanged.
 */
package com.quavifen.flow;

import com.quavifen.kernel.exceptions.spi.ErrorContext;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.UncheckedException;

public class FlowException extends UncheckedException {
    public FlowException(ErrorDetails errorDetails, String...messageParameters) {
        super(errorDetails, messageParameters, null, new ErrorContext[]{null});
    }

    public FlowException(ErrorDetails errorDetails, Throwable cause) {
        // Message parameters are passed as null here, not as an empty array.
        super(errorDetails,null,cause,new ErrorContext[]{null});
    }

    public FlowException(ErrorDetails errorDetails, String[] messageParameters, Throwable cause) {
        super(errorDetails, messageParameters, cause, new ErrorContext[]{null});
    }

    public FlowException(ErrorDetails details, Object[] parms, Throwable cause, ErrorContext[] errorContexts) {
        super(details, parms, cause, errorContexts);
    }
}

/*
 * Unchecked error raised when a template variable cannot be resolved. Its constructors pass the
 * error details and message parameters to UncheckedException with no error context. Only the first
 * constructor records the variable name.
 */
package com.quavifen.flow;

import com.quavifen.kernel.exceptions.spi.ErrorContext;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.UncheckedException;

public class UnresolvedTemplateVariableException extends UncheckedException {

    private String variableName;

    public UnresolvedTemplateVariableException(ErrorDetails errorDetails, String variableName) {
        // The parameter array is the variable name, then null, then a null ErrorContext, in that
        // order.
        super(errorDetails, new Object[]{variableName, null, (ErrorContext)null});
        this.variableName = variableName;
    }

    public UnresolvedTemplateVariableException(ErrorDetails errorDetails, Throwable cause) {
        super(errorDetails, new Object[]{cause, (ErrorContext)null});
    }

    public UnresolvedTemplateVariableException(ErrorDetails errorDetails, String[] messageParameters, Throwable cause)
    {
        super(errorDetails, messageParameters, cause, (ErrorContext)null);
    }

    public UnresolvedTemplateVariableException(ErrorDetails errorDetails, Object[] messageParameters,
            Throwable cause, ErrorContext[] errorContexts)
    {
        super(errorDetails, messageParameters, cause, errorContexts);
    }
    
    
    /**
     * Returns null for exceptions built by any constructor other than the (ErrorDetails, String)
     * one.
     */
    public String getVariableName() {
        return variableName;
    }
    
    
}

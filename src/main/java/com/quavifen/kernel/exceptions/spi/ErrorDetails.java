/*
 * Holds an error's code, category and fault flag, which UncheckedException reads to build its
 * message and to decide whether the error is silent.
 */
package com.quavifen.kernel.exceptions.spi;

/**
 * The description of an error: its code (e.g. "flow.SharedFlowNotFound"), category and fault flag.
 */
public class ErrorDetails {

    private final String code;
    private final ErrorCategory category;
    private final boolean apigeeFault;

    public ErrorDetails(String code, Severity severity, ErrorComponent component, ErrorCategory category,
                        FaultFlag faultFlag) {
        this.code = code;
        this.category = category;
        // Only FaultFlag.YES sets the flag; NO and null both give false, so UncheckedException
        // treats such errors as silent.
        this.apigeeFault = faultFlag == FaultFlag.YES;
    }

    public String getCode() {
        return code;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    public boolean isApigeeFault() {
        return apigeeFault;
    }

    @Override
    public String toString() {
        return code;
    }
}

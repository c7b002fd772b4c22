package com.quavifen.kernel.exceptions.spi;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * An unchecked exception described by {@link ErrorDetails}. Its message is the error code followed by the
 * message parameters, e.g. "flow.SharedFlowNotFound: MyFlow".
 */
public class UncheckedException extends RuntimeException {

    private final ErrorDetails errorDetails;
    private boolean printStack;

    public UncheckedException(ErrorDetails errorDetails, Object... messageParameters) {
        this(errorDetails, messageParameters, (Throwable) null);
    }

    public UncheckedException(ErrorDetails errorDetails, Object[] messageParameters, ErrorContext[] errorContexts) {
        this(errorDetails, messageParameters, (Throwable) null);
    }

    public UncheckedException(ErrorDetails errorDetails, Throwable cause) {
        this(errorDetails, null, cause);
    }

    public UncheckedException(ErrorDetails errorDetails, Object[] messageParameters, Throwable cause) {
        super(buildMessage(errorDetails, messageParameters), cause);
        this.errorDetails = errorDetails;
    }

    public UncheckedException(ErrorDetails errorDetails, Object[] messageParameters, Throwable cause,
                              ErrorContext... errorContexts) {
        this(errorDetails, messageParameters, cause);
    }

    private static String buildMessage(ErrorDetails errorDetails, Object[] messageParameters) {
        String code = errorDetails.getCode();
        if (messageParameters == null) {
            return code;
        }
        String parameters = Arrays.stream(messageParameters)
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
        return parameters.isEmpty() ? code : code + ": " + parameters;
    }

    public ErrorDetails getErrorDetails() {
        return errorDetails;
    }

    public String getCode() {
        return errorDetails.getCode();
    }

    /**
     * The message together with its cause, if any.
     */
    public Optional<String> getFaultReason() {
        Throwable cause = getCause();
        return Optional.of(cause == null ? getMessage() : getMessage() + "; caused by " + cause);
    }

    /**
     * Errors that are not faults of the platform itself are expected and need not be logged loudly.
     */
    public boolean isSilent() {
        return !errorDetails.isApigeeFault();
    }

    /**
     * Whether the stack trace is printed; when off (the default) only the exception line is printed.
     */
    public UncheckedException setPrintStack(boolean printStack) {
        this.printStack = printStack;
        return this;
    }

    @Override
    public void printStackTrace(PrintStream s) {
        if (printStack) {
            super.printStackTrace(s);
        } else {
            s.println(this);
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        if (printStack) {
            super.printStackTrace(s);
        } else {
            s.println(this);
        }
    }
}

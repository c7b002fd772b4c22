/*
 * Declares the parser's error descriptors as constants of an interface, so each is implicitly
 * public, static and final. Each descriptor is built from the shared namespace prefix plus its own
 * suffix, and every one carries the same severity, component, category and fault flag.
 */
package com.quavifen.expressions.parser;

import com.quavifen.kernel.exceptions.spi.ErrorCategory;
import com.quavifen.kernel.exceptions.spi.ErrorComponent;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.FaultFlag;
import com.quavifen.kernel.exceptions.spi.Severity;

public interface ErrorCodes {

    /**
     * Prefix joined to each code's suffix; the trailing dot separates them, so
     * "expressions.parser." + "InvalidOperator" gives "expressions.parser.InvalidOperator".
     */
    String _NAMESPACE_ = "expressions.parser." ;

   /**
    * All eight descriptors pass identical arguments except the identifier, so code that needs to
    * tell them apart must compare identifiers or the constants themselves.
    */
   ErrorDetails UNTERMINATED_DOUBLE_QUOTE = new ErrorDetails(_NAMESPACE_+"UnterminatedDoubleQuote", Severity.NONE, ErrorComponent.CONFIG_MODEL, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
    ErrorDetails OPERANDS_SHOULD_BE_LOGICAL = new ErrorDetails(_NAMESPACE_+"OperandsShouldBeLogical", Severity.NONE, ErrorComponent.CONFIG_MODEL, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
    ErrorDetails OPERANDS_SHOULD_BE_DATA = new ErrorDetails(_NAMESPACE_+"OperandsShouldBeData", Severity.NONE, ErrorComponent.CONFIG_MODEL, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
    ErrorDetails INVALID_OPERATOR = new ErrorDetails(_NAMESPACE_+"InvalidOperator", Severity.NONE, ErrorComponent.CONFIG_MODEL, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
    ErrorDetails INCOMPLETE_OR_MALFORMED = new ErrorDetails(_NAMESPACE_+"IncompleteOrMalformed", Severity.NONE, ErrorComponent.CONFIG_MODEL, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
    ErrorDetails REGEX_REQUIRED = new ErrorDetails(_NAMESPACE_+"RegexRequired", Severity.NONE, ErrorComponent.CONFIG_MODEL, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
    ErrorDetails INVALID_PATTERN = new ErrorDetails(_NAMESPACE_+"InvalidPattern", Severity.NONE, ErrorComponent.CONFIG_MODEL, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);
    ErrorDetails UNMATCHED_CLOSING = new ErrorDetails(_NAMESPACE_+"UnmatchedClosing", Severity.NONE, ErrorComponent.CONFIG_MODEL, ErrorCategory.VALIDATION_ERROR, FaultFlag.NO);

}

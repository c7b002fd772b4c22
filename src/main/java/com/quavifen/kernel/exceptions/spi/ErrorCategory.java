package com.quavifen.kernel.exceptions.spi;

/**
 * The broad category of an error.
 */
public enum ErrorCategory {
    VALIDATION_ERROR,
    SERVICE_FAILURE,
    FLOW_ERROR,
    TARGET_ERROR
}

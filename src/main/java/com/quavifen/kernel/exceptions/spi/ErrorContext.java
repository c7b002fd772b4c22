package com.quavifen.kernel.exceptions.spi;

/**
 * Additional context that may accompany an error.
 */
public interface ErrorContext {
}

package com.quavifen.kernel.exceptions.spi;

/**
 * The severity of an error.
 */
public enum Severity {
    NONE
}

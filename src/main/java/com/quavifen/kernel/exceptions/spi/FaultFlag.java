package com.quavifen.kernel.exceptions.spi;

/**
 * Whether an error is a fault of the platform itself (YES) rather than of the proxy or its caller (NO).
 */
public enum FaultFlag {
    NO,
    YES
}

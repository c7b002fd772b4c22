package com.quavifen.kernel.exceptions.spi;

/**
 * The component an error originates from.
 */
public enum ErrorComponent {
    CONFIG_MODEL,
    FLOW_EXECUTION,
    MESSAGE_PROCESSOR_RUNTIME
}

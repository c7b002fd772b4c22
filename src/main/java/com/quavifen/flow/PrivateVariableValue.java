/*
 * Holds the "private." name prefix, which FlowInfo inherits.
 */
package com.quavifen.flow;

public interface PrivateVariableValue {
    String PRIVATE_PREFIX = "private.";
}

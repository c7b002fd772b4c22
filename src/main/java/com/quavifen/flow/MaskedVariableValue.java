/*
 * Holds the "masked." name prefix shared by implementing types.
 */
package com.quavifen.flow;

public interface MaskedVariableValue {
    String MASKED_PREFIX = "masked.";

}

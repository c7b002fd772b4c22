package com.quavifen.transport.validate;

/**
 * A validation a message context carries for the transport.
 */
public interface Validator {
}

package com.quavifen.transport.validate;

/**
 * Marks what carries {@link Validator}s.
 */
public interface ValidatorProvider {
}

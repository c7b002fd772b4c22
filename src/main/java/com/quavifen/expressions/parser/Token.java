package com.quavifen.expressions.parser;

/**
 * Marker for the tokens of a parsed condition.
 */
public interface Token {
}

package com.quavifen.debug.spi;

/**
 * Something a debug session asks a {@link Point} to do, e.g. collect its debug information.
 */
public interface Action {
}

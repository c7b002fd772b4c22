package com.quavifen.debug.spi;

/**
 * What a {@link Point} returns when it is invoked with an {@link Action}.
 */
public interface ActionResult {
}

package com.quavifen.debug.spi;

import java.util.Collection;

/**
 * A point of a message's processing that debug sessions can trace.
 */
public interface Point {

    String getID();

    Collection<? extends Action> getSupportedActions();

    ActionResult invoke(Action action, Object... args);
}

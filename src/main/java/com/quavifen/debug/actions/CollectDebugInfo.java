/*
 * Exactly two instances exist, because the constructor is private. Since equals is not overridden,
 * collections match them by identity.
 */
package com.quavifen.debug.actions;

import com.quavifen.debug.spi.Action;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Asks a point for its {@link DebugInfo}, basic or verbose.
 */
public class CollectDebugInfo implements Action {

    public static final CollectDebugInfo BASIC = new CollectDebugInfo(false);
    public static final CollectDebugInfo VERBOSE = new CollectDebugInfo(true);
    /**
     * An unmodifiable list with BASIC first, then VERBOSE.
     */
    public static final Collection<CollectDebugInfo> ACTIONS =
            Collections.unmodifiableList(Arrays.asList(BASIC, VERBOSE));

    private final boolean verbose;

    private CollectDebugInfo(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerbose() {
        return verbose;
    }
}

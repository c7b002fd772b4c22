package com.quavifen.flow.debug.actions;

import com.quavifen.debug.spi.Action;

/**
 * An action that indicates debugger to collect variables if accessed by the executing flow.
 */
public class CollectVariableAccess implements Action {

    /**
     * The only instance; the private constructor prevents creating others, so callers can compare
     * actions by identity or type.
     */
    public static CollectVariableAccess INSTANCE = new CollectVariableAccess();

    private CollectVariableAccess(){

    }
}

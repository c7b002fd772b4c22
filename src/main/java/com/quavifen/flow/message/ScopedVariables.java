package com.quavifen.flow.message;

/**
 * Interface for expression to be fetched in other than flow execution context.
 */
public interface ScopedVariables {

    public Object getVariable(String name);
}

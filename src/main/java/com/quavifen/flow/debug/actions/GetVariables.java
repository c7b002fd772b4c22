package com.quavifen.flow.debug.actions;

import com.quavifen.debug.spi.Action;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An action that asks a flow debug point for the values of the named variables.
 */
public class GetVariables implements Action {

    private final List<String> variables;

    public GetVariables(String... variables) {
        this.variables = Collections.unmodifiableList(Arrays.asList(variables.clone()));
    }

    public List<String> getVariables() {
        return variables;
    }
}

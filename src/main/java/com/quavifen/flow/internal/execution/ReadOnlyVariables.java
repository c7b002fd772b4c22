package com.quavifen.flow.internal.execution;

import java.util.HashMap;

/**
 * The read-only copies of the variables of a message context.
 */
public class ReadOnlyVariables extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}

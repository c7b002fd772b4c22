package com.quavifen.flow.internal.execution;

import java.util.HashMap;

/**
 * The variables the runtime keeps for itself, hidden from the flow's variables.
 */
public class InternalVariables extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Reads an internal variable of the message context as text; null when it is not set.
     */
    public static String getString(String name, InternalMessageContext messageContext) {
        Object value = messageContext.getInternalVariable(name);
        return value == null ? null : value.toString();
    }
}

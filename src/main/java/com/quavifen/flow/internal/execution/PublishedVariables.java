package com.quavifen.flow.internal.execution;

import java.util.HashMap;

/**
 * The variables a message context publishes to the runtime.
 */
public class PublishedVariables extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}

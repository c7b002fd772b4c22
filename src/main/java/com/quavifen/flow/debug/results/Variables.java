package com.quavifen.flow.debug.results;

import com.quavifen.debug.spi.ActionResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of the variables a debug session asked for, in the order asked.
 */
public class Variables implements ActionResult {

    private final Map<String, String> properties = new LinkedHashMap<>();

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}

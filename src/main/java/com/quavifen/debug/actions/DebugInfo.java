package com.quavifen.debug.actions;

import com.quavifen.debug.spi.ActionResult;

import java.util.Properties;

/**
 * The debug information of a point: named properties, and optionally the debug information of
 * the thing the point wraps.
 */
public class DebugInfo implements ActionResult {

    private Properties properties = new Properties();
    private DebugInfo child;

    /** Properties cannot hold a null value: a property without a value is left out. */
    public void setProperty(String name, String value) {
        if (value != null) {
            properties.setProperty(name, value);
        }
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setChild(DebugInfo child) {
        this.child = child;
    }
}

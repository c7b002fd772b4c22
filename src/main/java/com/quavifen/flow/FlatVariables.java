/*
 * Stores string variables by name under an identifier chosen by the creator. Each name can be set
 * only once; to set it again it must first be removed. Lookups and removals are logged at fine
 * level.
 */
package com.quavifen.flow;

import com.quavifen.flow.message.MessageContext;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Map based impl for setting/getting variables.
 */
public class FlatVariables implements MutableFlowInfo {

    private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");
    private String identifier;

    public FlatVariables(String identifier) {
        this.identifier = identifier;
    }
    private Map<String, String> map = new HashMap<String, String>();

    /**
     * Returns false without storing when the name is already present or the value is not a String,
     * which includes null.
     */
    @Override
    public boolean setValue(String name, Object value, MessageContext messageContext) {
        // don't allow set in superset.
        if (map.containsKey(name)) {
            if (logger.atFine().isEnabled()) {
                logger.debug("put %s, %s failed ", name, value);
            }
            return false;
        }
        // The key is absent at this point, so put returns null and the comparison is true for any
        // stored String.
        return ((value instanceof String) && (map.put(name, (String) value) != value));
    }

    @Override
    public boolean removeValue(String name) {
        // True only when the name was present. Only non-null Strings are ever stored, so a null
        // return means the name was absent.
        boolean result = (map.remove(name) != null);
        if (logger.atFine().isEnabled()) {
            logger.debug("remove for %s returns %s", name, result);
        }
        return result;
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public <T> T getValue(String name, MessageContext messageContext) {
        // Null for names never set or already removed.
        String result = map.get(name);
        if (logger.atFine().isEnabled()) {
            logger.debug("get for %s returns %s", name, result);
        }

        return (T) result;
    }
}

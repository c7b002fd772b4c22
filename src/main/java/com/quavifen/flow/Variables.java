/*
 * Stores flow variables in a map and resolves dotted names by walking a tree. The part before the
 * first dot picks a child, and the rest of the name goes to that child if it is a FlowInfo, or to
 * a MutableFlowInfo for writes and removals. Setting a dotted name creates missing levels as new
 * Variables.
 */
package com.quavifen.flow;

import static com.quavifen.flow.VarNameCache.sliceAfterFirstDot;
import static com.quavifen.flow.VarNameCache.sliceBeforeFirstDot;

import com.quavifen.flow.message.MessageContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages a group of flow variables. Also implements the {@link MutableFlowInfo}
 * interface so that this class instance can be nested as a single namespace var
 * in a tree of nested vars.
 *
 */
public class Variables implements MutableFlowInfo
{

    /**
     * Values are either plain leaf objects or nested FlowInfo instances that own deeper names.
     */
    private Map<String, Object> map = new HashMap<String, Object>();

    private String identifier;

    public Variables(String identifier) {
        super();
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String name, MessageContext messageContext) {
        int dot = name.indexOf('.');

        if (dot != -1) {

            // For "a.b.c" the key is "a" and "b.c" is passed to the child, which splits again at
            // its own first dot.
            String key = sliceBeforeFirstDot(name);
            Object info = map.get(key);

            if (info == null) {
                return null;
            }

            if (!(info instanceof FlowInfo)) {
                // the variable is not a FlowInfo, so it can't have properties
                return null;
            }

            return ((FlowInfo) info).getValue(sliceAfterFirstDot(name), messageContext);

        } else {
            return (T) map.get(name);
        }
    }

    public boolean setValue(String name, Object value, MessageContext messageContext) {
        int dot = name.indexOf('.');

        if (dot != -1) {

            String key = sliceBeforeFirstDot(name);
            Object info = map.get(key);

            if (info == null) {
                // A missing level is created as a Variables named after its key, so setting "a.b"
                // on an empty tree builds "a" and stores "b" inside it.
                map.put(key, info = new Variables(key));

            } else if (!(info instanceof MutableFlowInfo)) {
                // An existing non-mutable value is left alone and the write is reported as failed.
                return false;
            }

            return ((MutableFlowInfo) info).setValue(sliceAfterFirstDot(name), value, messageContext);

        } else {
            // Undotted names overwrite any existing entry, including a nested namespace.
            map.put(name, value);
            return true;
        }
    }

    @Override
    public boolean removeValue(String name) {
        int dot = name.indexOf('.');

        if (dot != -1) {
            String key = sliceBeforeFirstDot(name);
            Object info = map.get(key);

            // A missing key or a non-mutable child both give false.
            if (info instanceof MutableFlowInfo) {
                return ((MutableFlowInfo) info).removeValue(sliceAfterFirstDot(name));
            }

            return false;

        } else {
            return removeFromMap(name);
        }
    }

    private boolean removeFromMap(String name) {
        // containsKey lets a stored null value count as present, so removing it still returns
        // true.
        if (map.containsKey(name)) {
            map.remove(name);
            return true;

        }

        return false;
    }

    /**
     * Returns the backing map itself, so callers' changes alter this namespace directly.
     */
    public Map<String, Object> getVars() {
        return map;
    }
}

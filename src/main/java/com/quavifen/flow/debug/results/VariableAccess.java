/*
 * Debug result listing variable accesses as one of three Access subclasses, each of which fixes
 * its type label in its constructor. GetAccess and SetAccess also carry the value as text, while
 * SetAccess and RemoveAccess record whether the operation succeeded.
 */
package com.quavifen.flow.debug.results;

import com.quavifen.debug.spi.ActionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The variables a step or a condition read, wrote or removed, in order.
 */
public class VariableAccess implements ActionResult {

    /**
     * Kept in the order the accesses were added; callers append through getAccessList(), which
     * returns this list itself.
     */
    private final List<Access> accessList = new ArrayList<>();

    public List<Access> getAccessList() {
        return accessList;
    }

    public abstract static class Access {
        // Get, Set or Remove
        private final String type;
        private final String name;

        /**
         * Package-private, so Access cannot be subclassed from outside this package.
         */
        Access(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class GetAccess extends Access {
        private String value;

        public GetAccess(String name, String value) {
            super("Get", name);
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The value can be replaced after construction, unlike the name and type label.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class SetAccess extends Access {
        private String value;
        private final boolean success;

        public SetAccess(String name, String value, boolean success) {
            super("Set", name);
            this.value = value;
            this.success = success;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class RemoveAccess extends Access {
        private final boolean success;

        public RemoveAccess(String name, boolean success) {
            super("Remove", name);
            this.success = success;
        }
    }
}

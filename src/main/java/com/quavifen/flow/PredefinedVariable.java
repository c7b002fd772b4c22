/*
 * Forms one node in a tree of predefined variable names. Each node holds its own segment, a
 * dot-joined complete name, and its datatype, visibility and access. Passing a parent to the
 * constructor appends the node to that parent's child list. find matches a name's leading segment
 * against the children, where a child whose name is wrapped in braces matches any segment. slice
 * and getMessageVariable strip this node's segment so the remainder can be resolved against a
 * message.
 */
package com.quavifen.flow;

import com.quavifen.flow.message.Message;

import java.util.LinkedList;
import java.util.List;

public class PredefinedVariable {

    public enum Visibility { PROXY_REQUEST, TARGET_REQUEST, TARGET_RESPONSE, PROXY_RESPONSE, ALWAYS, ERROR };
    public enum Datatype { BOOLEAN, INTEGER, FLOAT, DOUBLE, LONG, STRING, COLLECTION, MAP, DATE, STRING_ARRAY, MESSAGE, OBJECT};
    public enum Access { READ_ONLY, READ_WRITE};
    private final String name;
    private final boolean isVariable;

    private Datatype datatype;
    private Visibility visibility ;
    private Access access;
    private String completeName;

    /**
     * Created when the first child is attached; children are kept in construction order, and that
     * order decides which child find returns first.
     */
    List<PredefinedVariable> children = null;
    public PredefinedVariable(PredefinedVariable parent, String name, Datatype datatype, Visibility visibility, Access access) {
        this.name = name;
        this.datatype = datatype;
        this.visibility=visibility;
        this.access = access;
        if(parent == null) {
            this.completeName = name;
        } else {
            // For example, a parent "request" and a name "header" give "request.header". A parent
            // with a null complete name makes the child's complete name its own name.
            this.completeName = parent.completeName() == null ? name : parent.completeName() + '.' + name;
            if(parent.children == null) {
                parent.children = new LinkedList<PredefinedVariable>();
            }
            parent.children.add(this);
        }
        // True for a name enclosed in braces that is at least two characters long, so "{id}" and
        // "{}" qualify but "{" does not.
        this.isVariable =  ((name != null) && (name.length() > 1)  && (name.charAt(0) == '{') && (name.charAt(name.length() -1) == '}'));
    }

    public PredefinedVariable(String name, Datatype datatype, Visibility visibility, Access access) {
        this(null, name, datatype, visibility, access);
    }

    public String name() {
        return name;
    }

    public String completeName() {
        return completeName;
    }

    public boolean isVariable() {
        return isVariable;
    }

    public Datatype datatype() {
        return datatype;
    }

    public Visibility visibility() {
        return visibility;
    }

    public Access access() {
        return access;
    }

    /**
     * An array snapshot of children that find iterates; volatile so a rebuilt array is visible to
     * other threads.
     */
    private volatile PredefinedVariable[] childArray = null;

    private synchronized void initChildArray() {
        // Re-checked under the lock so that two threads racing through find rebuild the array only
        // once. A size change, such as a newly attached child, triggers the rebuild.
        if ((childArray == null) || (childArray.length != children.size())) {
            PredefinedVariable[] tmp = new PredefinedVariable[children.size()];
            int i=0;
            for(PredefinedVariable child : children) {
                tmp[i++] = child;
            }
            childArray  = tmp;
        }
    }

    /**
     * Returns null for a null name or a leaf node.
     */
    public PredefinedVariable find(String name) {
        if (name != null && children != null) {

            if ((childArray == null) || (childArray.length != children.size())) {
                initChildArray();
            }
            // A brace-named child returns at once, so only children before it in the array get a
            // chance to match.
            for (PredefinedVariable child : childArray) {
                if (child.isVariable()) {
                    return child;
                }
                // For example, with children "header" and "headers", the name "headers.count"
                // passes the prefix test for "header", but the character after it is 's', not '.',
                // so "headers" is tried next.
                if (name.startsWith(child.name())) {
                    if (name.length() == child.name().length()) {
                        return child;
                    } else if ((name.length() > (child.name().length() +1)) && (name.charAt(child.name().length()) == '.')) {
                        if ((child.children != null) && !child.children.isEmpty()) {
                            return child;
                        }
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public String getVariable(String name) {
        // Names without a dot are returned as they are; otherwise the work is delegated to
        // VarNameCache.sliceBeforeFirstDot.
        int dot = name.indexOf('.');
        return dot ==-1 ? name : VarNameCache.sliceBeforeFirstDot(name);
    }
    /**
     * Returns the part of the name that follows this variable's own name and the dot after it,
     * or null if nothing follows.
     */
    public String slice(String name) {
        // A brace-named node has no fixed text, so its length is taken from the name itself. The
        // name is expected to begin with this node's segment.
        final String myName = isVariable() ? getVariable(name) : name();
        if (name.length() == myName.length()) {
            return null;
        }
        // Passing the position one past the segment skips the dot: for node "header" and name
        // "header.Host", position 7 is passed.
        return VarNameCache.sliceAtPos(name,myName.length() + 1);
    }

    /**
     * Resolves the rest of the name against the message; returns the message itself
     * when nothing follows this variable's name.
     */
    public <T> T  getMessageVariable(String name, Message message) {
        name = slice(name);
        // A null message yields null whenever a remainder exists.
        Object value = (name == null) ? message : ((message == null) ? null : message.getVariable(name));
        return (T)value;
    }

    @Override
    public String toString() {
        return name();
    }
}

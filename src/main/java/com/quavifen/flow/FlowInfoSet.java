/*
 * Collects flow infos in insertion order, ignoring any already present by equals. getAll returns
 * the live set, so a caller's changes through it alter this holder.
 */
package com.quavifen.flow;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holder for all infos. Provides getAll method to traverse all infos.
 */
public class FlowInfoSet {

    private Set<FlowInfo> flowInfoSet = new LinkedHashSet<FlowInfo>();

    public void add(FlowInfo flowInfo) {
        this.flowInfoSet.add(flowInfo);
    }

    public Collection<FlowInfo> getAll() {
        return this.flowInfoSet;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // Each identifier is followed by a comma, including the last, giving for example
        // "[fault,ssl,]".
        for (FlowInfo flowInfo : flowInfoSet) {
            builder.append(flowInfo.getIdentifier()).append(",");
        }
        builder.append("]");
        return builder.toString();
    }
}

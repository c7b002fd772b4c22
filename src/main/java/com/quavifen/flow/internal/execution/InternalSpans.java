/*
 * Holds at most one span per TraceSpanType in an EnumMap. setSpan replaces the previous span of
 * that type, and getSpan returns null when none was set.
 */
package com.quavifen.flow.internal.execution;

import com.quavifen.distributed.trace.TraceSpan;

import java.util.EnumMap;
import java.util.Map;

/**
 * The current distributed trace span of each {@link TraceSpanType}.
 */
public class InternalSpans {

    private final Map<TraceSpanType, TraceSpan> spans = new EnumMap<>(TraceSpanType.class);

    public TraceSpan getSpan(TraceSpanType type) {
        return spans.get(type);
    }

    public void setSpan(TraceSpanType type, TraceSpan span) {
        spans.put(type, span);
    }
}

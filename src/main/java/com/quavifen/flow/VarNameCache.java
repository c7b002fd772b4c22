/*
 * Caches the parts of dotted variable names on either side of the first dot. Each thread has its
 * own pair of bounded maps, so repeated lookups of the same name reuse the stored substring.
 */
package com.quavifen.flow;

import java.util.LinkedHashMap;
import java.util.Map;

public class VarNameCache
{
    /**
     * Bounds each per-thread map; once it holds more than this many entries, one is evicted on the
     * next put.
     */
    private static int MAX_STRINGS = 2000;

    private static ThreadLocal<LruMap> BEFORE_DOT = ThreadLocal.withInitial(() -> new LruMap());
    private static ThreadLocal<LruMap> AFTER_DOT = ThreadLocal.withInitial(() -> new LruMap());

    public static String sliceBeforeFirstDot(String s)
    {
        int dot = s.indexOf('.');
        String value = BEFORE_DOT.get().get(s);
        if (value != null) {
            return value;
        }
        // The input must contain a dot; with none, dot is -1 and substring throws.
        value = s.substring(0, dot);
        BEFORE_DOT.get().put(s, value);
        return value;
    }

    public static String sliceAfterFirstDot(String s)
    {
        int dot = s.indexOf('.');
        String value = AFTER_DOT.get().get(s);
        if (value != null) {
            return value;
        }
        // With no dot, dot + 1 is 0 and the whole string is returned.
        value = s.substring(dot + 1);
        AFTER_DOT.get().put(s, value);
        return value;
    }

    public static String sliceAtPos(String s, int pos)
    {
        int firstDot = s.indexOf('.');
        // Uses the cache only when pos falls right after the first dot: for "a.b.c", pos 2 gives
        // the cached "b.c", while pos 4 computes "c" directly.
        if (firstDot + 1 == pos)
            return sliceAfterFirstDot(s);
        return s.substring(pos);
    }

    private static class LruMap
        extends LinkedHashMap<String, String>
    {
        private LruMap()
        {
            // With accessOrder false the map keeps insertion order, so the entry evicted is the
            // earliest inserted, not the least recently read.
            super(MAX_STRINGS, 0.75f, false);
        }

        protected boolean removeEldestEntry(Map.Entry<String, String> eldest)
        {
            return (size() > MAX_STRINGS);
        }

    }

}

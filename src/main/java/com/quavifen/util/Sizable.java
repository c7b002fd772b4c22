package com.quavifen.util;

/**
 * Something that can tell its (estimated) size in bytes.
 */
public interface Sizable {

    /**
     * An estimate in bytes, not an exact measure.
     */
    long getObjectSize();

    boolean isDistributed();
}

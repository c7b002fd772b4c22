package com.quavifen.util;

/**
 * Something holding resources that are released by {@link #dispose()}.
 */
public interface Disposable {

    /**
     * Releases the resources this object holds.
     */
    void dispose();
}

package com.quavifen.nio;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The selector a transport thread runs; it keeps how long that thread spent in asynchronous steps.
 */
public class NIOSelector {

    private final AtomicLong asyncTimeNanos = new AtomicLong();

    /**
     * Records the time from startNanos (a System.nanoTime() value) until now as async time.
     */
    public void updateAsyncTime(long startNanos) {
        asyncTimeNanos.addAndGet(System.nanoTime() - startNanos);
    }

    public long getAsyncTimeNanos() {
        return asyncTimeNanos.get();
    }
}

package com.quavifen.nio.handlers;

import com.quavifen.nio.NIOSelector;

/**
 * A transport thread, running one {@link NIOSelector}.
 */
public class NIOThread extends Thread {

    private final NIOSelector selector;

    public NIOThread(NIOSelector selector, Runnable task) {
        super(task);
        this.selector = selector;
    }

    /**
     * The selector of the calling thread, or null when it is not a transport thread.
     */
    public static NIOSelector currentSelector() {
        Thread thread = Thread.currentThread();
        return thread instanceof NIOThread ? ((NIOThread) thread).selector : null;
    }
}

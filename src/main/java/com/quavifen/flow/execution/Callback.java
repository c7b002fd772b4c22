package com.quavifen.flow.execution;

/**
 * Called back once a task submitted with
 * {@link ExecutionContext#submitTask(Runnable, Callback, Object)} has run.
 */
public interface Callback {

    void callback(Runnable task, Object handback) throws Exception;
}

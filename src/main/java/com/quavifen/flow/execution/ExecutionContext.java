package com.quavifen.flow.execution;

import com.quavifen.flow.Fault;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public interface ExecutionContext {

    public boolean isRequestFlow();

    public boolean isErrorFlow();

    public void submitTask(Runnable runnable);

    public void scheduleTask(Runnable runnable, long delay, TimeUnit unit);

    /**
     * This method submits the task and calls back registered callback.
     */
    public void submitTask(Runnable runnable, Callback callback, Object handback);

    /**
     * Explicitly invoke this method in case you still have steps to be executed
     */
    public void resume();

    /**
     * Invoke this if 1. Errors are present and the ErrorHandler does not want to
     * handle it. 2. Errors subsume after a successful invoke of ErrorHandler
     */
    public void resume(Fault fault);

    /**
     * Safely resume from the threads other than the main thread
     */
    public boolean safeResume(Object handback);

    /**
     * Safely resume from the threads other than the main thread
     */
    public boolean safeResume(Object handback, Fault fault);

    public Collection<Fault> getFaults();

    public Fault getFault();

    /**
     * A fault added here does not resume the flow by itself. The async result handler adds a
     * callback failure and then calls resume() without a fault.
     */
    public void addFault(Fault fault);

    void resumeOnNIO(Runnable task);
}

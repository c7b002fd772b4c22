package com.quavifen.threadpool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The thread pools of the flow engine: a main pool that runs tasks and flow resumptions, and a scheduler for
 * delayed tasks. Their threads are daemons, so they do not keep a program alive.
 */
public final class ThreadPoolManager {

    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

    private final ExecutorService mainPool = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("flow-main-%d").setDaemon(true).build());
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("flow-scheduler-%d").setDaemon(true).build());

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    public void submitAsMetricsAwareTask(Runnable task) {
        mainPool.execute(task);
    }

    public void submitOnMainThreadPool(Runnable task) {
        mainPool.execute(task);
    }

    public void schedule(Runnable task, long delay, TimeUnit timeUnit) {
        scheduler.schedule(task, delay, timeUnit);
    }

    /**
     * Runs the task on the main pool and then tells the callback whether it succeeded or failed; a task the pool
     * refuses is reported as cancelled.
     */
    public void submitQueueMetricsAware(Runnable task, Callback<Object> callback) {
        try {
            mainPool.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    callback.onError(t);
                    return;
                }
                callback.onSuccess(null);
            });
        } catch (RejectedExecutionException e) {
            callback.cancelled();
        }
    }
}

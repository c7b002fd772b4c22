package com.quavifen.threadpool;

/**
 * Told the outcome of a task run by the {@link ThreadPoolManager}.
 */
public interface Callback<T> {

    void onSuccess(T result);

    void onError(Throwable error);

    void cancelled();
}

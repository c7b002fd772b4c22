package com.quavifen.logging;

import com.google.common.flogger.backend.Platform;

/**
 * Creates {@link Logger}s on the platform's flogger backend.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return new Logger(Platform.getBackend(name));
    }

    public static Logger getLogger(Class<?> type) {
        return getLogger(type.getName());
    }
}

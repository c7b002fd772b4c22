/*
 * Routes log calls to a flogger backend. at(level) hands out a fresh Context when the level is
 * enabled or forced, and otherwise the shared no-op API. The shorthand methods go through log,
 * which takes off a trailing Throwable as the cause and fixes the log site before formatting
 * printf-style.
 */
package com.quavifen.logging;

import com.google.common.flogger.AbstractLogger;
import com.google.common.flogger.FluentLogger;
import com.google.common.flogger.LogContext;
import com.google.common.flogger.LoggingApi;
import com.google.common.flogger.backend.LoggerBackend;
import com.google.common.flogger.backend.Platform;
import com.google.common.flogger.parser.DefaultPrintfMessageParser;
import com.google.common.flogger.parser.MessageParser;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * A flogger logger: {@code atFine()}, {@code atWarning()}, ... give flogger's fluent API, with printf-style
 * messages. {@link #debug}, {@link #warn} and {@link #error} are shorthands; a trailing Throwable argument
 * becomes the cause of the log statement.
 */
public class Logger extends AbstractLogger<FluentLogger.Api> {

    /**
     * One stateless no-op instance serves every disabled level, so calls at a disabled level
     * create no context.
     */
    private static final FluentLogger.Api NO_OP = new NoOp();

    Logger(LoggerBackend backend) {
        super(backend);
    }

    @Override
    public FluentLogger.Api at(Level level) {
        boolean isLoggable = isLoggable(level);
        // The platform may force logging for this name and level even when the backend would drop
        // it, and the forced flag is carried into the context.
        boolean isForced = Platform.shouldForceLogging(getName(), level, isLoggable);
        return (isLoggable || isForced) ? new Context(level, isForced) : NO_OP;
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    private void log(Level level, String format, Object[] args) {
        FluentLogger.Api api = at(level);
        if (!api.isEnabled()) {
            return;
        }
        // For example, error("failed %s", id, ex) logs "failed <id>" with ex as the cause; the
        // Throwable is removed from args so the format sees only id.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            api = api.withCause((Throwable) args[args.length - 1]);
            args = Arrays.copyOf(args, args.length - 1);
        }
        // report the caller of debug/warn/error as the log site, not this class
        api = api.withInjectedLogSite(Platform.getCallerFinder().findLogSite(Logger.class, 0));
        // With no arguments the format is logged as a literal message, so a stray % in it is not
        // parsed.
        if (args.length == 0) {
            api.log(format);
        } else {
            api.logVarargs(format, args);
        }
    }

    /**
     * A per-statement log context tied to this logger, parsing messages printf-style.
     */
    private final class Context extends LogContext<Logger, FluentLogger.Api> implements FluentLogger.Api {

        Context(Level level, boolean isForced) {
            super(level, isForced);
        }

        @Override
        protected Logger getLogger() {
            return Logger.this;
        }

        @Override
        protected FluentLogger.Api api() {
            return this;
        }

        @Override
        protected FluentLogger.Api noOp() {
            return NO_OP;
        }

        @Override
        protected MessageParser getMessageParser() {
            return DefaultPrintfMessageParser.getInstance();
        }
    }

    private static final class NoOp extends LoggingApi.NoOp<FluentLogger.Api> implements FluentLogger.Api {
    }
}

package com.quavifen.transport.timer;

import java.util.concurrent.TimeUnit;

/**
 * A deadline, started when the timer is created.
 */
public class ExpiryTimer {

    /** A timer that never expires. */
    public static final ExpiryTimer DISABLED_TIMER = new ExpiryTimer();

    private final boolean enabled;
    private final long deadlineNanos;

    private ExpiryTimer() {
        this.enabled = false;
        this.deadlineNanos = 0;
    }

    /**
     * A timer that expires timeoutMillis from now.
     */
    public ExpiryTimer(long timeoutMillis) {
        this.enabled = true;
        this.deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExpired() {
        return enabled && System.nanoTime() - deadlineNanos >= 0;
    }

    /**
     * Milliseconds left until expiry, 0 once expired; Long.MAX_VALUE for a disabled timer.
     */
    public long timeToExpiryInMillis() {
        if (!enabled) {
            return Long.MAX_VALUE;
        }
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()));
    }
}

package com.quavifen.transport.timer;

/**
 * Marks what can expire, through an {@link ExpiryTimer}.
 */
public interface Expirable {
}

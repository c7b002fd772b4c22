package com.quavifen.nio.channels;

import java.nio.ByteBuffer;

/**
 * A source of message content bytes.
 */
public interface InputChannel {

    /**
     * Reads bytes into dst; returns how many were read, 0 when none are available yet,
     * or -1 once all bytes have been read and the end was reached.
     */
    int read(ByteBuffer dst);
}

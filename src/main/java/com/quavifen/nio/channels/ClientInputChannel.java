package com.quavifen.nio.channels;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * An {@link InputChannel} over content pushed in buffers: it takes the next buffer from
 * {@code buffers} (null when none is waiting) and ends once {@code eof} is true and all
 * buffers have been read.
 */
public class ClientInputChannel implements InputChannel {

    private final Supplier<ByteBuffer> buffers;
    private final BooleanSupplier eof;
    private ByteBuffer current;

    public ClientInputChannel(Supplier<ByteBuffer> buffers, BooleanSupplier eof) {
        this.buffers = buffers;
        this.eof = eof;
    }

    @Override
    public synchronized int read(ByteBuffer dst) {
        int count = 0;
        while (dst.hasRemaining()) {
            if (current == null || !current.hasRemaining()) {
                // read the end mark before taking a buffer, so no buffer pushed before it is missed
                boolean ended = eof.getAsBoolean();
                current = buffers.get();
                if (current == null) {
                    return count > 0 ? count : (ended ? -1 : 0);
                }
            }
            int length = Math.min(dst.remaining(), current.remaining());
            ByteBuffer chunk = current.duplicate();
            chunk.limit(chunk.position() + length);
            dst.put(chunk);
            current.position(current.position() + length);
            count += length;
        }
        return count;
    }
}

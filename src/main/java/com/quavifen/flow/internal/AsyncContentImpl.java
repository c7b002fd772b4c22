package com.quavifen.flow.internal;

import com.quavifen.flow.message.AsyncContent;
import com.quavifen.flow.message.PayloadParseResultHandler;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Content a step pushes into a message asynchronously. The pushed bytes are kept until the
 * transport reads them through a {@link com.quavifen.nio.channels.ClientInputChannel}: as its
 * source of buffers ({@link #get()}) and its end mark ({@link #getAsBoolean()}).
 */
public class AsyncContentImpl implements AsyncContent, Supplier<ByteBuffer>, BooleanSupplier {

    private final Executor executor;
    private final Queue<ByteBuffer> buffers = new ConcurrentLinkedQueue<>();
    private volatile boolean eof;

    public AsyncContentImpl(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void push(ByteBuffer buffer, PayloadParseResultHandler handler) {
        if (eof) {
            executor.execute(() -> handler.onError(false, new IllegalStateException("content already ended")));
            return;
        }
        // copy, the caller may reuse its buffer
        ByteBuffer copy = ByteBuffer.allocate(buffer.remaining());
        copy.put(buffer).flip();
        buffers.add(copy);
        executor.execute(handler::onSuccess);
    }

    @Override
    public void pushEof(PayloadParseResultHandler handler) {
        eof = true;
        executor.execute(handler::onSuccess);
    }

    /**
     * Takes the next pushed buffer, or null when none is waiting.
     */
    @Override
    public ByteBuffer get() {
        return buffers.poll();
    }

    /**
     * Whether the end of the content was pushed.
     */
    @Override
    public boolean getAsBoolean() {
        return eof;
    }
}

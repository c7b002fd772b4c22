/*
 * Stand-in for the message processor's HTTP transport, which can't be had here: a client or
 * target connection that a host opens for each message.
 */
package com.quavifen.transport.stub;

import com.quavifen.flow.message.Connection;
import com.quavifen.flow.message.TransportMessageFactory;
import com.quavifen.transport.ResolvedInetSocketAddress;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

public class HttpConnection extends Connection {

    private final ResolvedInetSocketAddress address;
    private final InetSocketAddress acceptedFrom;
    private final Executor executor;
    private final String subjectPrincipal;
    private final TransportMessageFactory messageFactory = new HttpMessageFactory();
    private volatile boolean readingInitiated;
    private volatile boolean broken;
    private long receivedContentLength = -1;
    private long receivedStartTimestamp = -1;
    private long receivedEndTimestamp = -1;
    private long sentContentLength = -1;
    private long sentStartTimestamp = -1;
    private long sentEndTimestamp = -1;

    /**
     * @param address          the peer's address
     * @param acceptedFrom     this side's address
     * @param executor         the connection's (I/O) executor
     * @param subjectPrincipal the peer certificate's subject for an SSL connection, else null
     */
    public HttpConnection(ResolvedInetSocketAddress address, InetSocketAddress acceptedFrom, Executor executor,
                          String subjectPrincipal) {
        this.address = address;
        this.acceptedFrom = acceptedFrom;
        this.executor = executor;
        this.subjectPrincipal = subjectPrincipal;
    }

    /** Records that a message of the given size was read from the peer. */
    public void received(long contentLength, long startTimestamp) {
        receivedContentLength = contentLength;
        receivedStartTimestamp = startTimestamp;
        receivedEndTimestamp = System.currentTimeMillis();
    }

    /** Records that a message of the given size was written to the peer. */
    public void sent(long contentLength, long startTimestamp) {
        sentContentLength = contentLength;
        sentStartTimestamp = startTimestamp;
        sentEndTimestamp = System.currentTimeMillis();
    }

    public void setConnectionBroken(boolean broken) {
        this.broken = broken;
    }

    @Override
    public TransportMessageFactory getMessageFactory() {
        return messageFactory;
    }

    @Override
    public boolean isSSL() {
        return subjectPrincipal != null;
    }

    @Override
    public String getSubjectPrincipal() {
        return subjectPrincipal;
    }

    @Override
    public String getScheme() {
        return isSSL() ? "https" : "http";
    }

    @Override
    public ResolvedInetSocketAddress getAddress() {
        return address;
    }

    @Override
    public InetSocketAddress getAcceptedFrom() {
        return acceptedFrom;
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public boolean isReadingInitiated() {
        return readingInitiated;
    }

    @Override
    public void startReading() {
        readingInitiated = true;
    }

    @Override
    public boolean isConnectionBroken() {
        return broken;
    }

    @Override
    public long getReceivedContentLength() {
        return receivedContentLength;
    }

    @Override
    public long getReceivedStartTimestamp() {
        return receivedStartTimestamp;
    }

    @Override
    public long getReceivedEndTimestamp() {
        return receivedEndTimestamp;
    }

    @Override
    public long getSentContentLength() {
        return sentContentLength;
    }

    @Override
    public long getSentStartTimestamp() {
        return sentStartTimestamp;
    }

    @Override
    public long getSentEndTimestamp() {
        return sentEndTimestamp;
    }

    @Override
    public void setReceivedStartTimestamp(long timestamp) {
        receivedStartTimestamp = timestamp;
    }

    @Override
    public void setReceivedEndTimestamp(long timestamp) {
        receivedEndTimestamp = timestamp;
    }
}

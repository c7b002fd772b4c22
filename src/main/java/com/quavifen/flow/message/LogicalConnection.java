/*
 * Stands in for a connection that shares a client connection's address, accepted-from address and
 * executor but keeps its own content lengths and timestamps, set through public setters. It
 * reports no TLS, no scheme and no message factory, reading as already started and the connection
 * as never broken. Because of this, certificate-field lookups in Connection.getValue give null.
 */
package com.quavifen.flow.message;

import com.quavifen.transport.ResolvedInetSocketAddress;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

public class LogicalConnection extends Connection {
    /**
     * Source of the address, accepted-from address and executor; never reassigned.
     */
    private final Connection clientConnection;
    private long receivedContentLength;
    /**
     * -1 marks a timestamp as unset, which Connection.getValue turns into null for formatted times
     * and DURATION; content lengths start at 0.
     */
    private long receivedStartTimestamp = -1L;
    private long receivedEndTimestamp = -1L;
    private long sentContentLength;
    private long sentStartTimestamp = -1L;
    private long sentEndTimestamp = -1L;

    public LogicalConnection(Connection clientConnection) {
        this.clientConnection = clientConnection;
    }

    @Override
    public TransportMessageFactory getMessageFactory() {
        return null;
    }

    @Override
    public boolean isSSL() {
        return false;
    }

    @Override
    public String getSubjectPrincipal() {
        return null;
    }

    @Override
    public String getScheme() {
        return null;
    }

    @Override
    public ResolvedInetSocketAddress getAddress() {
        // Host, IP and port in Connection therefore come from the client connection.
        return clientConnection.getAddress();
    }

    @Override
    public InetSocketAddress getAcceptedFrom() {
        return clientConnection.getAcceptedFrom();
    }

    @Override
    public Executor getExecutor() {
        return clientConnection.getExecutor();
    }

    @Override
    public boolean isReadingInitiated() {
        // Reports reading as already started, and startReading below is a no-op to match.
        return true;
    }

    @Override
    public void startReading() {
        // no op
    }

    @Override
    public boolean isConnectionBroken() {
        return false;
    }

    /**
     * The content-length setters and sent-timestamp setters are declared only here, while the
     * received-timestamp setters override Connection.
     */
    public void setReceivedContentLength(long receivedContentLength) {
        this.receivedContentLength = receivedContentLength;
    }

    @Override
    public long getReceivedContentLength() {
        return receivedContentLength;
    }

    @Override
    public void setReceivedStartTimestamp(long receivedStartTimestamp) {
        this.receivedStartTimestamp = receivedStartTimestamp;
    }

    @Override
    public long getReceivedStartTimestamp() {
        return receivedStartTimestamp;
    }

    @Override
    public void setReceivedEndTimestamp(long receivedEndTimestamp) {
        this.receivedEndTimestamp = receivedEndTimestamp;
    }

    @Override
    public long getReceivedEndTimestamp() {
        return receivedEndTimestamp;
    }

    public void setSentContentLength(long sentContentLength) {
        this.sentContentLength = sentContentLength;
    }

    @Override
    public long getSentContentLength() {
        return sentContentLength;
    }

    public void setSentStartTimestamp(long sentStartTimestamp) {
        this.sentStartTimestamp = sentStartTimestamp;
    }

    @Override
    public long getSentStartTimestamp() {
        return sentStartTimestamp;
    }

    public void setSentEndTimestamp(long sentEndTimestamp) {
        this.sentEndTimestamp = sentEndTimestamp;
    }

    @Override
    public long getSentEndTimestamp() {
        return sentEndTimestamp;
    }
}

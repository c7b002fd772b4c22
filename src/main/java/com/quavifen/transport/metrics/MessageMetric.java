package com.quavifen.transport.metrics;

/**
 * What a transport measures while it reads a message.
 */
public class MessageMetric {

    private long bytesReceived;

    public void addBytesReceived(long count) {
        bytesReceived += count;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }
}

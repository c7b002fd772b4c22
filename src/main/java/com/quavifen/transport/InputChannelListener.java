package com.quavifen.transport;

/**
 * Told what happens while a transport reads an input channel.
 */
public interface InputChannelListener {

    /**
     * Reports how reading the input channel stopped: timeout, failure or close.
     */
    void onInputTimeout();

    void onInputException(Exception ex);

    void onInputClose();

    boolean isRequest();
}

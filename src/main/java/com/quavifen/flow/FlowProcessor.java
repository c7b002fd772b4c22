package com.quavifen.flow;

import com.quavifen.flow.message.MessageContext;

/**
 * Runs the message flow of a message context.
 */
public interface FlowProcessor {

    void process(MessageContext messageContext);
}

package com.quavifen.flow;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.message.MessageContext;

/**
 * Told when a message flow reaches its END state.
 */
public interface CompletionListener {

    /**
     * Receives both contexts of the flow that has reached END.
     */
    void onFinish(MessageContext messageContext, ExecutionContext executionContext);
}

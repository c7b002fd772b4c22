package com.quavifen.flow;

import com.quavifen.flow.message.MessageContext;

/**
 * A {@link FlowInfo} whose values can be set and removed.
 */
public interface MutableFlowInfo extends FlowInfo {

    boolean setValue(String name, Object value, MessageContext messageContext);

    boolean removeValue(String name);
}

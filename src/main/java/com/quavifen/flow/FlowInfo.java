/*
 * Contract for a named source of flow variables: getIdentifier names the source, and getValue
 * resolves a variable name, optionally using the message context. It also inherits the
 * private-prefix constant.
 */
package com.quavifen.flow;

import com.quavifen.flow.message.MessageContext;

public interface FlowInfo extends PrivateVariableValue {

    String REQUEST_STREAMING_ENABLED = "request.streaming.enabled";
    String RESPONSE_STREAMING_ENABLED = "response.streaming.enabled";

    String getIdentifier();

    <T> T getValue(String name, MessageContext messageContext);
}

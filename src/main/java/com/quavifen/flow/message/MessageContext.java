/*
 * Ties together the request, response and error messages, the client and target connections, named
 * variables and flow info. It also builds messages from transport messages, and as a DataProvider
 * it serves values by name.
 */
package com.quavifen.flow.message;

import com.quavifen.expressions.DataProvider;
import com.quavifen.flow.FlowInfo;

public interface MessageContext extends DataProvider {

    /**
     * Reads or sets the message tied to a given flow context.
     */
    Message getMessage(FlowContext flow);
    void setMessage(FlowContext flow, Message msg);
    Message getRequestMessage();
    void setRequestMessage(Message msg);
    Message getResponseMessage();
    void setResponseMessage(Message msg);
    Message getErrorMessage();
    void setErrorMessage(Message msg);

    Connection getClientConnection();
    Connection getTargetConnection();

    Message getMessage();

    <T> T getVariable(String name);
    String getVariableAsString(String name);
    boolean setVariable(String name, Object value);
    boolean removeVariable(String name);

    <T extends FlowInfo> T getFlowInfo(String name);
    boolean addFlowInfo(FlowInfo info);
    void removeFlowInfo(String name);

    Message createMessage(TransportMessage inMsg);
}

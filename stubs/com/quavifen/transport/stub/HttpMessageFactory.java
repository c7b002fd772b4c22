/*
 * Stand-in for the message processor's HTTP transport, which can't be had here: creates its
 * messages, and fills the error message of a fault.
 */
package com.quavifen.transport.stub;

import com.google.gson.JsonObject;
import com.quavifen.flow.Fault;
import com.quavifen.flow.message.Message;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.TransportMessage;
import com.quavifen.flow.message.TransportMessageFactory;

import java.nio.charset.StandardCharsets;

public class HttpMessageFactory implements TransportMessageFactory {

    @Override
    public TransportMessage createRequest(MessageContext messageContext) {
        return new HttpTransportMessage("GET", "/");
    }

    @Override
    public TransportMessage createResponse(MessageContext messageContext) {
        return new HttpTransportMessage(200, "OK");
    }

    /** The error message answers with the fault's status, and a JSON body naming the fault. */
    @Override
    public void populateErrorMessage(MessageContext messageContext, Fault fault) {
        Message errorMessage = messageContext.getErrorMessage();
        if (errorMessage == null) {
            errorMessage = messageContext.createMessage(createResponse(messageContext));
            messageContext.setErrorMessage(errorMessage);
        }
        TransportMessage transportMessage = errorMessage.getTransportMessage();
        transportMessage.setProperty("status.code", String.valueOf(fault.getResponseStatus().getCode()));
        transportMessage.setProperty("reason.phrase", fault.getResponseStatus().getReasonPhrase());
        transportMessage.setHeader("Content-Type", "application/json");
        JsonObject detail = new JsonObject();
        detail.addProperty("errorcode", fault.getName());
        JsonObject body = new JsonObject();
        body.addProperty("faultstring", fault.getReason());
        body.add("detail", detail);
        JsonObject json = new JsonObject();
        json.add("fault", body);
        transportMessage.setContent(json.toString(), StandardCharsets.UTF_8);
    }
}

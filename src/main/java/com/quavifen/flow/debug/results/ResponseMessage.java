/*
 * Debug view of a response message, adding its status code and reason phrase to the content and
 * headers kept by Message.
 */
package com.quavifen.flow.debug.results;

import com.quavifen.gsonmapper.annotations.GsonTypeName;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Both annotations name the root ResponseMessage, so XML output and Gson output with writeRoot
 * wrap it under the same key.
 */
@XmlRootElement(name = "ResponseMessage")
@GsonTypeName("ResponseMessage")
public class ResponseMessage extends Message {

    private String statusCode;
    private String reasonPhrase;

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }
}

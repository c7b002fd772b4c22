/*
 * Carries a request's verb and URI in a debug message named RequestMessage for both XML and Gson.
 * The same uri field appears as the key uRI in JSON and as the element URI in XML.
 */
package com.quavifen.flow.debug.results;

import com.quavifen.gsonmapper.annotations.GsonTypeName;
import com.google.gson.annotations.SerializedName;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RequestMessage")
@GsonTypeName("RequestMessage")
public class RequestMessage extends Message {
    private String verb;

    @SerializedName("uRI")
    private String uri;

    @XmlElement(name = "Verb")
    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    @XmlElement(name = "URI")
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}

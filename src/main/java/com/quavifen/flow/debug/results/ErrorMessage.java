/*
 * Declares a ResponseMessage subtype with no members of its own, whose only difference is the
 * ErrorMessage root name for XML and Gson.
 */
package com.quavifen.flow.debug.results;

import com.quavifen.gsonmapper.annotations.GsonTypeName;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ErrorMessage")
@GsonTypeName("ErrorMessage")
public class ErrorMessage extends ResponseMessage {

}

/*
 * Exposes HTTP endpoints under "/messageflow/active" for message contexts that are in flight. A
 * GET returns the current list of active contexts. A POST to the "/latency-threshold" sub-path
 * sets the latency threshold held by ActiveMessageContexts.
 */
package com.quavifen.flow.api;

import com.quavifen.communication.ApigeeHttpServerBasedAPI;
import com.quavifen.communication.rest.annotations.GET;
import com.quavifen.communication.rest.annotations.POST;
import com.quavifen.communication.rest.annotations.Path;
import com.quavifen.communication.rest.annotations.QueryParam;
import com.quavifen.flow.message.ActiveMessageContexts;
import com.quavifen.protocol.http.msg.HTTPResponse;
import com.quavifen.protocol.http.msg.HTTPStatus;
import com.quavifen.protocol.http.msg.HTTPVersion;

public class MessageFlowApi extends ApigeeHttpServerBasedAPI  {
    public static final String BASE_PATH = "/messageflow";
    public static final String ACTIVE = "/active";
    public static final String PERSIST_PATH = "/latency-threshold";

    @GET
    @Path(BASE_PATH + ACTIVE)
    public HTTPResponse getActiveMcs() {
        return new HTTPResponse(HTTPVersion.HTTP_1_1, HTTPStatus.OK, ActiveMessageContexts.listAllActiveMessageContexts());
    }

    @POST
    @Path(BASE_PATH + ACTIVE + PERSIST_PATH)
    public void changePersistPath(@QueryParam("latencyInMillis") String timeInMs)
    {
        // A missing or non-numeric "latencyInMillis" makes Long.parseLong throw
        // NumberFormatException.
        ActiveMessageContexts.updateThresholdLatency(Long.parseLong(timeInMs));
    }

}

package com.quavifen.debug.session;

/**
 * Renders the results collected by a debug session.
 */
public interface ActionResultsRenderer {

    boolean isJson();

    String render(Object data);
}

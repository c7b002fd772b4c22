/*
 * Base of the debug results that carry a message. Subclasses add their own fields, while this
 * class keeps the content text and an ordered list of name/value headers.
 */
package com.quavifen.flow.debug.results;

import com.quavifen.debug.spi.ActionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A message as a debug session sees it: its headers and content.
 */
public abstract class Message implements ActionResult {

    private String content;
    private final List<Header> headers = new ArrayList<>();

    public void setContent(String content) {
        this.content = content;
    }

    public List<Header> getHeaders() {
        // Returns the live list, so callers add headers by appending to it.
        return headers;
    }

    public static class Header {
        private String name;
        private String value;

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}

package com.quavifen.jsonparser;

import com.google.common.base.Ascii;
import com.google.common.base.CharMatcher;

/**
 * Helpers for placing message data into trace (debug) JSON.
 */
public final class JSONUtil {

    private static final String MASK = "**********";

    // control characters other than tab, line feed and carriage return
    private static final CharMatcher UNSAFE = CharMatcher.javaIsoControl().and(CharMatcher.noneOf("\t\n\r"));

    private JSONUtil() {
    }

    /**
     * @param name a header or variable name, e.g. "Authorization" or "request.header.authorization"
     * @return the value as text, masked when the name is a credential (an Authorization header)
     */
    public static String getMask(String name, Object value) {
        if (value == null) {
            return null;
        }
        if (name != null && Ascii.toLowerCase(name).endsWith("authorization")) {
            return MASK;
        }
        return String.valueOf(value);
    }

    /**
     * @return the content cut to at most size characters when a size is set
     */
    public static String cropMessageContent(String content, Integer size) {
        if (content == null || size == null || size < 0 || content.length() <= size) {
            return content;
        }
        return content.substring(0, size);
    }

    /**
     * @return the content without control characters (other than tab and line breaks); null gives ""
     */
    public static String contentSanity(String content) {
        return content == null ? "" : UNSAFE.removeFrom(content);
    }
}

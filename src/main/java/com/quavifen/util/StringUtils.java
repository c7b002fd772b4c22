package com.quavifen.util;

import com.google.common.base.Joiner;

import java.util.List;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return whether the text is null, empty or whitespace only
     */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    /**
     * Joins the values with the separator; null values become empty text.
     */
    public static String join(List<String> values, char separator) {
        return Joiner.on(separator).useForNull("").join(values);
    }

    /**
     * Cuts the text to at most maxWidth characters, ending it with "..." when it was cut.
     */
    public static String abbreviate(String text, int maxWidth) {
        if (text == null || text.length() <= maxWidth) {
            return text;
        }
        return maxWidth < 4 ? text.substring(0, maxWidth) : text.substring(0, maxWidth - 3) + "...";
    }

    /**
     * @return the number of non-overlapping occurrences of sub in text (0 when either is null or empty)
     */
    public static int countMatches(String text, String sub) {
        if (text == null || sub == null || text.isEmpty() || sub.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int index = text.indexOf(sub); index != -1; index = text.indexOf(sub, index + sub.length())) {
            count++;
        }
        return count;
    }
}

package com.quavifen.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives date formatters that are safe to use: each thread gets its own formatter per pattern.
 */
public final class DateFormatUtil {

    private static final ThreadLocal<Map<String, DateFormat>> FORMATTERS = ThreadLocal.withInitial(HashMap::new);

    private DateFormatUtil() {
    }

    /**
     * @param pattern a {@link SimpleDateFormat} pattern
     * @return the calling thread's formatter for the pattern (English names, default time zone)
     */
    public static DateFormat getFormatter(String pattern) {
        return FORMATTERS.get().computeIfAbsent(pattern, p -> new SimpleDateFormat(p, Locale.US));
    }
}

package com.quavifen.logging.mdc;

import java.util.HashMap;
import java.util.Map;

/**
 * The logging context (MDC) of the current thread: a map of keys such as the message id.
 */
public final class MDCContext {

    private static final ThreadLocal<Map<String, String>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private MDCContext() {
    }

    /**
     * @return a copy of the current thread's context
     */
    public static Map<String, String> copyCurrent() {
        return new HashMap<>(CONTEXT.get());
    }

    public static void setMDCContext(Map<String, String> context) {
        CONTEXT.set(new HashMap<>(context));
    }

    /**
     * Clears the context last set on the current thread.
     */
    public static void clearLastMDCContext() {
        CONTEXT.remove();
    }
}

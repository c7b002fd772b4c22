package com.quavifen.expressions.util;

import java.math.BigDecimal;

/**
 * Compares condition operands of possibly different types.
 */
public final class DataTypeAdaptor {

    private DataTypeAdaptor() {
    }

    /**
     * Numbers compare by value whatever their class, also against numeric text; booleans compare
     * with "true"/"false" (any case); values of the same class by their natural order; anything
     * else as text. Null equals null and is less than any value.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareTo(Comparable<?> a, Comparable<?> b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number || b instanceof Number) {
            Number n1 = toNumber(a);
            Number n2 = toNumber(b);
            if (n1 != null && n2 != null) {
                return isIntegral(n1) && isIntegral(n2) ? Long.compare(n1.longValue(), n2.longValue())
                        : Double.compare(n1.doubleValue(), n2.doubleValue());
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean b1 = toBoolean(a);
            Boolean b2 = toBoolean(b);
            if (b1 != null && b2 != null) {
                return Boolean.compare(b1, b2);
            }
        }
        if (a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static Number toNumber(Object o) {
        if (o instanceof Number) {
            return (Number) o;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                try {
                    return new BigDecimal(s).doubleValue();
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    private static Boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof String && ("true".equalsIgnoreCase((String) o) || "false".equalsIgnoreCase((String) o))) {
            return Boolean.valueOf((String) o);
        }
        return null;
    }
}

package com.quavifen.regex;

/**
 * Matches a text against a wildcard {@link Pattern}.
 */
public class Matcher {

    private final String pattern;
    private final String text;

    Matcher(String pattern, String text) {
        this.pattern = pattern;
        this.text = text;
    }

    /** Whether the whole text matches the pattern. */
    public boolean matches() {
        int p = 0;
        int t = 0;
        int star = -1;
        int mark = 0;
        while (t < text.length()) {
            if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                mark = t;
            } else if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
                p++;
                t++;
            } else if (star >= 0) {
                // let the last '*' absorb one more character and retry
                p = star + 1;
                t = ++mark;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}

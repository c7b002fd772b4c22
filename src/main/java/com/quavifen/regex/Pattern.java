package com.quavifen.regex;

/**
 * A wildcard pattern: {@code *} matches any run of characters, {@code ?} exactly one character,
 * every other character itself.
 */
public class Pattern {

    private final String regex;
    private final int weight;

    public Pattern(String regex) {
        this.regex = regex;
        int literals = 0;
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            if (c != '*' && c != '?') {
                literals++;
            }
        }
        this.weight = literals;
    }

    public String getRegex() {
        return regex;
    }

    /** The specificity of the pattern: its number of literal characters. */
    public int getWeight() {
        return weight;
    }

    public Matcher newMatcher(String text, Flags flags) {
        return new Matcher(regex, text);
    }
}

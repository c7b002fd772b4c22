package com.quavifen.server.metrics.identifiers;

import java.util.Map;

/**
 * Identifies an application (an API proxy) by its tags, e.g. organization, environment, proxy, revision.
 */
public final class ApplicationIdentifier {

    public static final String ORGANIZATION = "organization";
    public static final String ENVIRONMENT = "environment";
    public static final String PROXY = "proxy";
    public static final String REVISION = "revision";

    private final Map<String, String> tags;

    public ApplicationIdentifier(Map<String, String> tags) {
        this.tags = Map.copyOf(tags);
    }

    // null when the identifier has no such tag
    public String getTag(String name) {
        return tags.get(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationIdentifier && tags.equals(((ApplicationIdentifier) o).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}

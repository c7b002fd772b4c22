/*
 * Names a proxy revision by organization, environment, proxy and revision, storing them as the
 * four tags of an ApplicationIdentifier that metrics use as labels.
 */
package com.quavifen.server.metrics.identifiers;

import java.util.Map;

/**
 * Identifies a deployed revision of an API proxy.
 */
public final class RevisionIdentifier {

    /**
     * Has an empty string for each of the four tags, for use when no revision applies.
     */
    public static final RevisionIdentifier NONE = new RevisionIdentifier("", "", "", "");

    private final String revision;
    private final ApplicationIdentifier applicationIdentifier;

    public RevisionIdentifier(String organization, String environment, String proxyName, String revision) {
        this.revision = revision;
        // Map.of rejects null values, so each of the four parts must be non-null.
        this.applicationIdentifier = new ApplicationIdentifier(Map.of(
                ApplicationIdentifier.ORGANIZATION, organization,
                ApplicationIdentifier.ENVIRONMENT, environment,
                ApplicationIdentifier.PROXY, proxyName,
                ApplicationIdentifier.REVISION, revision));
    }

    // the revision on its own, e.g. "1"
    public String getSimpleName() {
        return revision;
    }

    public ApplicationIdentifier getApplicationIdentifier() {
        return applicationIdentifier;
    }

    @Override
    public String toString() {
        return applicationIdentifier.toString();
    }
}

/*
 * Reads release.id from a properties resource once, while the class initializes, and shares it
 * through a single instance. When the resource is absent, the release id is null. When reading
 * fails, the UncheckedIOException thrown during static initialization surfaces as
 * ExceptionInInitializerError.
 */
package com.quavifen.communication.buildinfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Loads the build information shipped with the code (buildinfo.properties beside this class).
 */
public final class BuildInfoLoader {

    private static final BuildInfoLoader INSTANCE = new BuildInfoLoader();

    private final BuildInfo buildInfo;

    private BuildInfoLoader() {
        Properties properties = new Properties();
        // A name without a leading '/' resolves in this class's package directory.
        try (InputStream in = BuildInfoLoader.class.getResourceAsStream("buildinfo.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read buildinfo.properties", e);
        }
        // getProperty returns null when the key is absent.
        this.buildInfo = new BuildInfo(properties.getProperty("release.id"));
    }

    public static BuildInfoLoader getInstance() {
        return INSTANCE;
    }

    public BuildInfo getBuildInfo() {
        return buildInfo;
    }

    public static final class BuildInfo {
        private final String releaseID;

        BuildInfo(String releaseID) {
            this.releaseID = releaseID;
        }

        public String getReleaseID() {
            return releaseID;
        }
    }
}

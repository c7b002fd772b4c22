package com.quavifen.hybrid.runtime.bindings;

import java.util.Map;

/**
 * Where this runtime runs: its uuid, pod and region, read from the environment variables
 * APIGEE_UUID, POD_NAME and APIGEE_REGION.
 */
public class HybridRuntimeBindings {

    private final String uuid;
    private final String pod;
    private final String region;

    public HybridRuntimeBindings() {
        this(System.getenv());
    }

    public HybridRuntimeBindings(Map<String, String> environment) {
        this.uuid = environment.get("APIGEE_UUID");
        this.pod = environment.get("POD_NAME");
        this.region = environment.get("APIGEE_REGION");
    }

    public String getApigeeUUID() {
        return uuid;
    }

    public String apigeePod() {
        return pod;
    }

    public String apigeeRegion() {
        return region;
    }
}

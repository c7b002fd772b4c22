package com.quavifen.hybrid.runtime.contract.spec.entities;

/**
 * The runtime's trace sampling configuration of an API proxy.
 */
public final class RuntimeTraceSamplingConfig {

    public enum Sampler {
        SAMPLER_UNSPECIFIED,
        OFF,
        PROBABILITY,
        // every request is traced (the handler's non-probability branch)
        ALWAYS_ON
    }

    private RuntimeTraceSamplingConfig() {
    }
}

package com.quavifen.distributed.trace;

import com.quavifen.hybrid.runtime.contract.spec.entities.RuntimeTraceSamplingConfig;

/**
 * How the spans of an API proxy are sampled: the sampler type and, for PROBABILITY, the rate.
 */
public class Sampler {

    private final RuntimeTraceSamplingConfig.Sampler samplerType;
    private final float samplingRate;

    public Sampler(RuntimeTraceSamplingConfig.Sampler samplerType, float samplingRate) {
        this.samplerType = samplerType;
        this.samplingRate = samplingRate;
    }

    public RuntimeTraceSamplingConfig.Sampler getSamplerType() {
        return samplerType;
    }

    public float getSamplingRate() {
        return samplingRate;
    }
}

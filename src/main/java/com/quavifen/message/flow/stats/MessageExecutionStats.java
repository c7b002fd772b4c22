/*
 * Collects the policy steps one message executes and serializes them to a JSON array with Gson.
 * addStep and toJson lock the same instance, so steps added from several threads keep a consistent
 * list.
 */
package com.quavifen.message.flow.stats;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps one message executed, in execution order.
 */
public class MessageExecutionStats {

    /**
     * Gson reads Step's fields by reflection, so renaming them changes the JSON keys.
     */
    private static final Gson gson = new Gson();

    private static final class Step {
        final String name;
        final String type;
        final String flowState;
        final long duration;

        Step(String name, String type, String flowState, long duration) {
            this.name = name;
            this.type = type;
            this.flowState = flowState;
            this.duration = duration;
        }
    }

    private final List<Step> steps = new ArrayList<>();

    public synchronized void addStep(String name, String type, String flowState, long duration) {
        steps.add(new Step(name, type, flowState, duration));
    }

    // e.g. [{"name":"Verify","type":"VerifyAPIKey","flowState":"PROXY_REQ_FLOW","duration":1200}]
    public synchronized String toJson() {
        return gson.toJson(steps);
    }
}

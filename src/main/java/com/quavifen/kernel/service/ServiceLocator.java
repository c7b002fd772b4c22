package com.quavifen.kernel.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry of service instances, looked up by the class they were registered under.
 */
public class ServiceLocator {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * @return the service registered under the given class, or null when there is none
     */
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}

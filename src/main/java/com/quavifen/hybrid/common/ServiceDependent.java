package com.quavifen.hybrid.common;

import com.quavifen.kernel.service.ServiceLocator;

/**
 * Base of the classes that look services up in a {@link ServiceLocator}.
 */
public abstract class ServiceDependent {

    private final ServiceLocator serviceLocator;

    protected ServiceDependent(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    public <T> T getService(Class<T> type) {
        return serviceLocator.getService(type);
    }

    public ServiceLocator getServiceLocator() {
        return serviceLocator;
    }
}

package com.zenlafen.core.common.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of running services, each under its interface's class name.
 */
public class ServiceContext
{
    /**
     * A concurrent map, so lookups may run while services register. Registering a name again
     * replaces the earlier service, and a null name or service throws.
     */
    private final Map<String, Object>   m_services  = new ConcurrentHashMap<String, Object>();

    public void register(String name, Object service)
    {
        m_services.put(name, service);
    }

    public void unregister(String name)
    {
        m_services.remove(name);
    }

    /**
     * Null when no service is registered under the name.
     */
    public Object getService(String name)
    {
        return m_services.get(name);
    }
}

package com.zenlafen.core.common.service;

import java.util.Properties;

/**
 * What a service is started with: the server's properties and the service registry.
 */
public class ZenlaFenContext
{
    /**
     * Held, not copied, so later changes to the properties show through getProperty.
     */
    private final Properties        m_properties;
    /**
     * One registry per context, created with it.
     */
    private final ServiceContext    m_serviceContext    = new ServiceContext();

    public ZenlaFenContext(Properties properties)
    {
        m_properties = properties;
    }

    public String getProperty(String name)
    {
        return m_properties.getProperty(name);
    }

    public ServiceContext serviceContext()
    {
        return m_serviceContext;
    }
}

package com.zenlafen.service.monitor.impl;

/**
 * Monitor configuration.
 */
public class MonitorConfiguration
{
    /**
     * All values are kept as strings as read from the JSON configuration; a property that is never
     * set stays null.
     */
    private String m_host = null;
    private String m_port = null;
    /**
     * Kept as a string; this class never parses or checks it.
     */
    private String m_monitorDelay = null;

    /**
     * get host name.
     */
    public String getHost()
    {
        return m_host;
    }

    /**
     * get port.
     */
    public String getPort()
    {
        return m_port;
    }

    /**
     * get monitor delay.
     */
    public String getMonitorDelay()
    {
        return m_monitorDelay;
    }

    /**
     * set host name.
     */
    public void setHost(String param)
    {
        this.m_host = param;
    }

    /**
     * set port.
     */
    public void setPort(String param)
    {
    	this.m_port = param;
    }

    /**
     * set monitor delay.
     */
    public void setMonitorDelay(String param)
    {
    	this.m_monitorDelay = param;
    }
}

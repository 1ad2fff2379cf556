package com.zenlafen.service.directory.impl;

/**
 * Bean filled by Jackson from the JSON held in the directory configuration property; field names
 * must match the JSON keys host, port and context.
 */
public class DirectoryConfiguration
{
    private String  m_host    = null;
    /**
     * Kept as a string and never read when the directory URL is built, so any port has to be part
     * of the host value.
     */
    private String  m_port    = null;
    private String  m_context = null;

    ///////////////////// METHODS BEGIN
    /**
     * default constructor.
     *
     */
    public DirectoryConfiguration ()
    {

    }   // public DirectoryConfiguration

    /**
     *
     * @return String the directory host
     */
    public String getHost ()
    {
        return m_host;
    }   // public String getHost

    /**
     *
     * @return String the directory port
     */
    public String getPort ()
    {
        return m_port;
    }   // public String getPort

    /**
     *
     * @return String the directory context path
     */
    public String getContext ()
    {
        return m_context;
    }   // public String getContext

    /**
     *
     * @param host
     */
    public void setHost (final String host)
    {
        m_host = host;
    }   // public void setHost

    /**
     *
     * @param port
     */
    public void setPort (final String port)
    {
        m_port = port;
    }   // public void setPort

    /**
     *
     * @param context
     */
    public void setContext (final String context)
    {
        m_context = context;
    }   // public void setContext
}   // public class DirectoryConfiguration

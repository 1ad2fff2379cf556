package com.zenlafen.mysql.api;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * One row of a collection: its key, the class its value was stored as, the value as JSON, or the
 * URI of a blob.
 */
public class MyBasicObject
{
    /**
     * Shared with MyCollection, which writes values with it, so writes and reads use the same
     * mapping.
     */
    static final ObjectMapper   MAPPER          = new ObjectMapper();

    private final String        m_id;
    private final String        m_className;
    private final String        m_value;
    private final String        m_uri;

    public MyBasicObject(String id, String className, String value, String uri)
    {
        m_id = id;
        m_className = className;
        m_value = value;
        m_uri = uri;
    }

    public String getId()
    {
        return m_id;
    }

    public String getUri()
    {
        return m_uri;
    }

    /**
     * The value as the class it was stored with, a Map when that class can't be loaded, or
     * {"uri": ...} for a blob.
     */
    public Object toObject()
    {
        try
        {
            // A row stored as a blob reference has no value, so it reads back as a map of its uri.
            if (m_value == null)
            {
                Map<String, Object> blob = new HashMap<String, Object>();
                blob.put("uri", m_uri);
                return blob;
            }
            return MAPPER.readValue(m_value, loadClass());
        }
        catch (Exception e)
        {
            // Bad JSON, or a value that does not fit its class, fails here wrapped with the key.
            throw new IllegalStateException("cannot read object[" + m_id + "]", e);
        }
    }

    /**
     * The value as a Map, as dumps and key-value cursors hand it out.
     */
    Object toMap() throws Exception
    {
        // A blob row gives the same {"uri": ...} map as toObject.
        return (m_value == null) ? toObject() : MAPPER.readValue(m_value, Map.class);
    }

    private Class<?> loadClass()
    {
        try
        {
            // The context class loader can find classes of the calling code, not only those
            // visible to this library.
            return Class.forName(m_className, true, Thread.currentThread().getContextClassLoader());
        }
        catch (Exception e)
        {
            // A null or unloadable class name falls back to Map, so the JSON still reads.
            return Map.class;
        }
    }
}

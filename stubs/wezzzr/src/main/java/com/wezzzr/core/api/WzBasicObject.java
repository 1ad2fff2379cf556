// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * An object with the class it is stored as, or a blob's URI.
 */
public class WzBasicObject
{
    static final ObjectMapper   MAPPER      = new ObjectMapper();

    private final WzId          m_id;
    private final Object        m_object;
    private final String        m_className;
    private final String        m_uri;

    public WzBasicObject(WzId id, Object object, Class<?> clazz)
    {
        this(id, object, clazz.getName(), null);
    }

    public WzBasicObject(WzId id, URI uri)
    {
        this(id, null, null, uri.toString());
    }

    private WzBasicObject(WzId id, Object object, String className, String uri)
    {
        m_id = id;
        m_object = object;
        m_className = className;
        m_uri = uri;
    }

    public WzId getId()
    {
        return m_id;
    }

    /**
     * The blob's URI; null for an object.
     */
    public String getUri()
    {
        return m_uri;
    }

    /**
     * The object as its class (a Map when the class can't be loaded), or {"uri": ...} for a blob.
     */
    public Object toObject()
    {
        if (m_uri != null)
        {
            Map<String, Object> blob = new HashMap<String, Object>();
            blob.put("uri", m_uri);
            return blob;
        }
        if (!(m_object instanceof JsonNode)) return m_object;
        try
        {
            return MAPPER.readValue((JsonNode) m_object, loadClass());
        }
        catch (Exception e)
        {
            throw new IllegalStateException("cannot read object[" + m_id.getId() + "]", e);
        }
    }

    public InputStream blobStream() throws WzException
    {
        if (m_uri == null) throw new WzException("not a blob[" + m_id.getId() + "]");
        try
        {
            return URI.create(m_uri).toURL().openStream();
        }
        catch (Exception e)
        {
            throw new WzException("cannot open blob[" + m_uri + "]", e);
        }
    }

    /**
     * The file's content: the class name and value, or the URI.
     */
    Map<String, Object> toRecord()
    {
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("className", m_className);
        record.put("value", m_object);
        record.put("uri", m_uri);
        return record;
    }

    static WzBasicObject fromRecord(WzId id, JsonNode record)
    {
        JsonNode uri = record.get("uri");
        return new WzBasicObject(id, record.get("value"), record.get("className").getTextValue(), uri.isNull() ? null : uri.getTextValue());
    }

    private Class<?> loadClass()
    {
        try
        {
            return Class.forName(m_className, true, Thread.currentThread().getContextClassLoader());
        }
        catch (Exception e)
        {
            return Map.class;
        }
    }
}

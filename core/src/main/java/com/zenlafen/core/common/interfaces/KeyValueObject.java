package com.zenlafen.core.common.interfaces;

/**
 * One entry of a key-value cursor: the caller's key, its value and, for Elasticsearch, its type.
 */
public class KeyValueObject
{
    private final String    m_key;
    private final Object    m_value;
    private final String    m_type;

    /**
     * The fields are final, so an entry never changes after a cursor yields it.
     */
    public KeyValueObject(String key, Object value, String type)
    {
        m_key = key;
        m_value = value;
        m_type = type;
    }

    public String getKey()      { return m_key; }
    public Object getValue()    { return m_value; }
    public String getType()     { return m_type; }
}

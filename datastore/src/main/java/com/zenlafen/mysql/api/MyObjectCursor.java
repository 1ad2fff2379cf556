/*
 * Walks, once and forward only, the list of rows given at construction, through one iterator made
 * in the constructor; MyIdCursor reuses it unchanged.
 */
package com.zenlafen.mysql.api;

import java.util.Iterator;
import java.util.List;

/**
 * Cursor over the rows a query read.
 */
public class MyObjectCursor
{
    private final Iterator<MyBasicObject>   m_iterator;

    protected MyObjectCursor(List<MyBasicObject> objects)
    {
        m_iterator = objects.iterator();
    }

    public boolean hasNext()
    {
        return m_iterator.hasNext();
    }

    public MyBasicObject next()
    {
        return m_iterator.next();
    }
}

// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

import java.util.Iterator;
import java.util.List;

public class WzObjectCursor
{
    private final Iterator<WzBasicObject>   m_iterator;

    WzObjectCursor(List<WzBasicObject> objects)
    {
        m_iterator = objects.iterator();
    }

    public boolean hasNext()
    {
        return m_iterator.hasNext();
    }

    public WzBasicObject next()
    {
        return m_iterator.next();
    }
}

// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

import java.util.Iterator;
import java.util.List;

public class WzIdCursor
{
    private final Iterator<WzId>    m_iterator;

    WzIdCursor(List<WzId> ids)
    {
        m_iterator = ids.iterator();
    }

    public boolean hasNext()
    {
        return m_iterator.hasNext();
    }

    public WzId next()
    {
        return m_iterator.next();
    }
}

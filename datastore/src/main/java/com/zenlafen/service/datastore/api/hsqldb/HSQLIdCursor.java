/*
 * Holds string ids filled by add and then read once through hasNext and next. The first hasNext
 * call on a non-empty list creates the iterator, so hasNext must come before next, and every add
 * must come before iteration starts.
 */
package com.zenlafen.service.datastore.api.hsqldb;

import com.zenlafen.core.common.interfaces.IIdCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HSQLIdCursor implements IIdCursor 
{ 
    private List<String> m_objectList  = new ArrayList<String>();
    private Iterator<String>     m_iterator    = null;
    
    public void add(String s)
    {
        m_objectList.add(s);
    }
    public boolean hasNext()
    {
        if (m_objectList == null || m_objectList.size() <= 0)
            return false;
        if( m_iterator == null )
        {
            m_iterator = m_objectList.iterator();
        }
        return m_iterator.hasNext();
    }
    public String next()
    {
        return m_iterator.next();
    }
}

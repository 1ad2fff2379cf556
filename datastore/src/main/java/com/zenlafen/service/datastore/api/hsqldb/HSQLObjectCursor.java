/*
 * Collects objects into a list that is read either once through hasNext and next, where hasNext
 * must run first to create the iterator, or all at once through toObjectList.
 */
package com.zenlafen.service.datastore.api.hsqldb;

import com.zenlafen.core.common.interfaces.IObjectCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HSQLObjectCursor implements IObjectCursor 
{
	
    private List<Object> m_objectList  = new ArrayList<Object>();
    private Iterator<Object>     m_iterator    = null;
    
    public void add(Object object)
    {
        m_objectList.add(object);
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

    public Object next()
    {
        return m_iterator.next();
    }
    
    public List<Object> toObjectList()
    {
        // Returns the internal list itself, so changes the caller makes show up in the cursor.
        return m_objectList;
    }
}

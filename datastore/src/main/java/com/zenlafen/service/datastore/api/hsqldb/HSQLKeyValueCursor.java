/*
 * Buffers key-value objects in a list and hands them out once through hasNext and next. Each of
 * those calls records the current time, so lastUsed shows how long the cursor has been idle.
 * hasNext creates the iterator and must come before next. close only sets the flag that isClosed
 * reports and does not stop iteration.
 */
package com.zenlafen.service.datastore.api.hsqldb;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.KeyValueObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HSQLKeyValueCursor implements IKeyValueCursor 
{
    private List<KeyValueObject>      m_objectList   = new ArrayList<KeyValueObject>();
    private Iterator<KeyValueObject>  m_iterator     = null;
    private boolean                   m_closed       = false;
    private String                    m_description  = "HSQLKeyValueCursor (No description set)";
    /**
     * Set at construction and not touched by add, so a cursor that is never read reports its
     * creation time.
     */
    private long                      m_lastUsed     = System.currentTimeMillis();
    
    public void add(KeyValueObject object)
    {
        m_objectList.add(object);
    }
    
    public boolean hasNext() 
    {
    	m_lastUsed = System.currentTimeMillis();	// reset last used timestamp
        if (m_objectList != null && m_objectList.size() > 0) {
            if (m_iterator == null) {
                m_iterator = m_objectList.iterator();
            }
            return m_iterator.hasNext();
        } else {
        	return false;
        }
    }

    public KeyValueObject next()
    {
    	m_lastUsed = System.currentTimeMillis();	// reset last used timestamp
        return m_iterator.next();
    }

    public void close() 
    {
    	m_closed = true;
    }
    
    public long lastUsed() {
    	return m_lastUsed;
    }
    
    public boolean isClosed() {
    	return m_closed;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription( String description ){ m_description = description; }
}

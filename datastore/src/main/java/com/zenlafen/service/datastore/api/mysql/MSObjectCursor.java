/*
 * Wraps a MyObjectCursor as an IObjectCursor, turning each MyBasicObject into a plain object
 * through toObject, either one at a time with next or all at once with toObjectList.
 */
package com.zenlafen.service.datastore.api.mysql;

import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.mysql.api.MyBasicObject;
import com.zenlafen.mysql.api.MyObjectCursor;

import java.util.ArrayList;
import java.util.List;

public class MSObjectCursor implements IObjectCursor {
    private MyObjectCursor m_cursor = null;

    @SuppressWarnings("unused")
	private MSObjectCursor() { }

    public MSObjectCursor(MyObjectCursor cursor) {
        m_cursor = cursor;
    }

    @Override
    public boolean hasNext() {
        return m_cursor.hasNext();
    }

    @Override
    public Object next() {
        return m_cursor.next().toObject();
    }

    /**
     * Drains the wrapped cursor from its current position, so entries already taken with next are
     * left out and hasNext is false afterwards.
     */
    public List<Object> toObjectList() {
        // Null is returned only when there is no wrapped cursor; an exhausted cursor gives an
        // empty list.
        if (m_cursor == null) { return null; }

        List<Object> objectList = new ArrayList<Object>();
        while (m_cursor.hasNext()) {
        	MyBasicObject myObject = m_cursor.next();
            Object object = myObject.toObject();
            objectList.add(object);
        }

        return objectList;
    }
}

/*
 * Adapts a CaObjectCursor to IObjectCursor: hasNext delegates, and next converts each element with
 * toObject before returning it.
 */
package com.zenlafen.service.datastore.api.cassandra;

import com.zenlafen.cassandra.api.CaObjectCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;

import java.util.List;

public class CAObjectCursor implements IObjectCursor {
    private CaObjectCursor m_cursor = null;

    private CAObjectCursor() {
        super();
    }

    public CAObjectCursor(final CaObjectCursor cursor) {
        m_cursor = cursor;
    }

    public boolean hasNext() {
        return m_cursor.hasNext();
    }

    public Object next() {
        // Each call advances the wrapped cursor exactly once.
        return m_cursor.next().toObject();
    }

    public List<Object> toObjectList() {
        return null;
    }
}

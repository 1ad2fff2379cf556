/*
 * Wraps a MyIdCursor as an IIdCursor, giving back each entry only as its id string.
 */
package com.zenlafen.service.datastore.api.mysql;

import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.mysql.api.MyIdCursor;

public class MSIdCursor implements IIdCursor {
    private MyIdCursor m_cursor = null;

    @SuppressWarnings("unused")
	private MSIdCursor() { }

    public MSIdCursor(MyIdCursor cursor) {
        m_cursor = cursor;
    }

    @Override
    public boolean hasNext() {
        return m_cursor.hasNext();
    }

    @Override
    public String next() {
        // Each call advances the wrapped cursor and keeps only that entry's id.
        return m_cursor.next().getId();
    }
}

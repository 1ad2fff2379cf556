/*
 * Adapts a CaIdCursor to IIdCursor so callers iterate plain id strings: hasNext delegates, and
 * next returns the id of each element.
 */
package com.zenlafen.service.datastore.api.cassandra;

import com.zenlafen.cassandra.api.CaIdCursor;
import com.zenlafen.core.common.interfaces.IIdCursor;

public class CAIdCursor implements IIdCursor {
    private CaIdCursor m_cursor = null;

    private CAIdCursor() {
        super();
    }

    public CAIdCursor(final CaIdCursor cursor) {
        m_cursor = cursor;
    }

    @Override
    public boolean hasNext() {
        return m_cursor.hasNext();
    }

    @Override
    public String next() {
        return m_cursor.next().getId();
    }
}

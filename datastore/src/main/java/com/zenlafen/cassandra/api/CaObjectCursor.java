package com.zenlafen.cassandra.api;

import com.zenlafen.mysql.api.MyBasicObject;
import com.zenlafen.mysql.api.MyObjectCursor;

import java.util.List;

/**
 * Cursor over the rows a query read; each row is read as the MySQL client reads its own.
 */
public class CaObjectCursor extends MyObjectCursor
{
    /**
     * The rows are handed on as read, already sorted by key.
     */
    CaObjectCursor(List<MyBasicObject> objects)
    {
        super(objects);
    }
}

package com.zenlafen.cassandra.api;

import com.zenlafen.mysql.api.MyBasicObject;

import java.util.List;

/**
 * Cursor over the rows a query read, for their keys.
 */
public class CaIdCursor extends CaObjectCursor
{
    /**
     * Holds the same rows as its parent and adds no field or method.
     */
    CaIdCursor(List<MyBasicObject> objects)
    {
        super(objects);
    }
}

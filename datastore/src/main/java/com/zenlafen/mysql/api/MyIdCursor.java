package com.zenlafen.mysql.api;

import java.util.List;

/**
 * Cursor over the rows a query read, for their keys.
 */
public class MyIdCursor extends MyObjectCursor
{
    /**
     * Package-private, so only code in this package can build one from a list of rows.
     */
    MyIdCursor(List<MyBasicObject> objects)
    {
        super(objects);
    }
}

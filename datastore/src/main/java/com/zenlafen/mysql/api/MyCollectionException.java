/*
 * Wraps any failure of MyCollection.findKV as a checked exception with that cause.
 */
package com.zenlafen.mysql.api;

public class MyCollectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MyCollectionException(Throwable cause)
    {
        super(cause);
    }
}

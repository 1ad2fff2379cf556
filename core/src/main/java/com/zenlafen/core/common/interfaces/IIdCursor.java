/*
 * Iterates string ids; hasNext reports whether next has another id.
 */
package com.zenlafen.core.common.interfaces;

public interface IIdCursor
{
    boolean hasNext();
    String next();
}

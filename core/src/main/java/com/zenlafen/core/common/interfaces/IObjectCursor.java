/*
 * Iterates objects, or gathers them all into a list with toObjectList.
 */
package com.zenlafen.core.common.interfaces;

import java.util.List;

public interface IObjectCursor
{
    boolean hasNext();
    Object next();
    List<Object> toObjectList();
}

/*
 * Two collection kinds, read and set through ICollection's collection-type accessors.
 */
package com.zenlafen.core.common.interfaces;

public enum ICollectionType
{
    Vanilla, NoServer
}

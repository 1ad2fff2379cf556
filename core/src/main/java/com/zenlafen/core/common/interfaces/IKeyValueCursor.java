/*
 * Iterates KeyValueObject entries; it can be closed and carries a settable description.
 */
package com.zenlafen.core.common.interfaces;

public interface IKeyValueCursor
{
    boolean hasNext();
    KeyValueObject next();
    void close();
    long lastUsed();
    boolean isClosed();
    String getDescription();
    void setDescription(String description);
}

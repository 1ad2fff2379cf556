/*
 * Writes message strings one at a time, then is closed.
 */
package com.zenlafen.core.common.interfaces;

public interface IWriter
{
    void write(String message);
    void close();
}

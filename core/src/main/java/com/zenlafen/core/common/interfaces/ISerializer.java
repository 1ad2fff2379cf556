/*
 * Turns objects into strings and back; either direction may throw any Exception.
 */
package com.zenlafen.core.common.interfaces;

public interface ISerializer
{
    String serialize(Object o) throws Exception;
    Object deserialize(String s) throws Exception;
}

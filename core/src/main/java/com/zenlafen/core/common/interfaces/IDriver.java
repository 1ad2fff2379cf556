package com.zenlafen.core.common.interfaces;

/**
 * Marker for the client driver a connector works through.
 */
public interface IDriver
{
}

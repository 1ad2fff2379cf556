/*
 * The outcome of a monitor call: a good flag, a status, an error message and a payload.
 */
package com.zenlafen.core.common.interfaces;

public interface IMonitorResponse
{
    boolean good();
    String getStatus();
    String getErrorMessage();
    Object getResponse();
}

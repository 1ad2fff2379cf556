/*
 * Registers a context with a list of targets, unregisters it, and hands out loggers for the
 * default, for a context, or for a domain and context.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.util.List;

public interface ILoggerService
{
    void register(String context, List<String> targets) throws ServiceException;
    void unregister(String context) throws ServiceException;
    ILogger getLogger() throws ServiceException;
    ILogger getLogger(String context) throws ServiceException;
    ILogger getLogger(String domain, String context) throws ServiceException;
}

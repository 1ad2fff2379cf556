/*
 * A service started and stopped with the server's ZenlaFenContext; either step can fail with
 * ServiceException.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;

public interface IService
{
    void start(ZenlaFenContext context) throws ServiceException;
    void stop(ZenlaFenContext context) throws ServiceException;
}

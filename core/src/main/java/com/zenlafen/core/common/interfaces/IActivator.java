package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;

/**
 * Starts and stops one service; activators are started in start-priority order, lowest first.
 */
@SuppressWarnings("rawtypes")
public interface IActivator extends Comparable
{
    void start(ZenlaFenContext context) throws ServiceException;
    void stop(ZenlaFenContext context) throws ServiceException;
    /**
     * The server sorts activators through compareTo, not this method, so compareTo must order by
     * this value.
     */
    int getStartPriority();
}

/*
 * Connects the logger to the platform's activator lifecycle. start builds a LoggerService and
 * starts it with the given context, stop stops that service only if start created one, and the
 * fixed start priority of 1 lets activators be ordered against each other.
 */
package com.zenlafen.service.logger.activator;

import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.logger.impl.LoggerService;

public class Activator implements IActivator
{
    private static final String             CLASS_NAME          = Activator.class.getName();

    private static final int                m_startPriority     = 1;

    private LoggerService                   m_loggerService     = null;

    public Activator()
    {
    }

    @Override
    public void start(ZenlaFenContext context) throws ServiceException
    {
        m_loggerService = new LoggerService();
        m_loggerService.start(context);
    }

    @Override
    public void stop(ZenlaFenContext context) throws ServiceException
    {
        if (m_loggerService != null)
        {
            m_loggerService.stop(context);
        }
    }

    @Override
    public int getStartPriority()
    {
        return m_startPriority;
    }

    @Override
    public int compareTo(Object object)
    {
        int doCompare = 0;
        // Throws ClassCastException if the argument is not an IActivator. Example: against an
        // activator of priority 3 this returns -1, so this one sorts first; equal priorities give
        // 0.
        IActivator activator = (IActivator) object;
        if (m_startPriority < activator.getStartPriority())
        {
            doCompare = -1;
        }
        else
        if (m_startPriority > activator.getStartPriority())
        {
            doCompare = 1;
        }
        return doCompare;
    }
}

/*
 * Ties the payment service to the host's start and stop lifecycle. start looks up the logger
 * service in the context, logs, then creates a PaymentService and starts it with the same context.
 * stop stops that service only if start got far enough to create it. Ordering between activators
 * uses a fixed start priority of 2.
 */
package com.zenlafen.service.payment.activator;

import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.payment.impl.PaymentService;

public class Activator implements IActivator
{
    private static final String CLASS_NAME                      = Activator.class.getName();
    /**
     * Fixed start priority; compareTo compares it with other activators' priorities, so lower
     * values sort first.
     */
    private static final int    m_startPriority                 = 2;
    private PaymentService      m_paymentService                = null;

    public void start(ZenlaFenContext context) throws ServiceException
    {
        // get the logger service for logging informational messages
        ILogger     logger              = ((ILoggerService)context.serviceContext().getService(ILoggerService.class.getName())).getLogger();
        
        logger.info(CLASS_NAME, "activator started");
        
        // create the service and start it
        m_paymentService = new PaymentService();
        // m_paymentService is assigned before start runs, so if start throws, a later stop still
        // calls the service's stop.
        m_paymentService.start(context);
    }
    
	public void stop(ZenlaFenContext context) throws ServiceException
    {
        // stop service
    	if (m_paymentService != null) m_paymentService.stop(context);
    }
    
    @Override
    public int getStartPriority() 
    {
        return m_startPriority;
    }

    public int compareTo(Object o) {
        // Any argument that is not an IActivator fails this cast with ClassCastException.
        IActivator  activator   = (IActivator)o;
        int         priority    = 0;

        // Example: against an activator of priority 5, 2 < 5 gives -1, which sorts this one first;
        // against priority 1 it gives 1; equal priorities keep 0.
        if (m_startPriority<activator.getStartPriority())
        {
            priority = -1;
        }
        else if (m_startPriority>activator.getStartPriority())
        {
            priority = 1;
        }
        
        return priority;
    }
}

package com.zenlafen.service.monitor.activator;

import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.monitor.impl.MonitorService;

/**
 * Implementation of a IActivator for a monitor service.
 */
public class Activator implements IActivator
{
	/**
	 * Class name.
	 */
	private static final String CLASS_NAME = Activator.class.getName();

	/**
	 * Start priority for a monitor service.
	 */
	private static final int m_startPriority = 4;
	
	/**
	 * Monitor service instance.
	 */
    private MonitorService m_monitorService = null;

    /**
     * Start the service.
     * @param context    ZenlaFen server context.
     * @throws ServiceException
     */
    public void start(ZenlaFenContext context) throws ServiceException
    {
    	// The service is created anew on every start, so a restart replaces the earlier instance
    	// and its configuration.
    	LOGGER.info(CLASS_NAME, "activator started");
        m_monitorService = new MonitorService();
        m_monitorService.start(context);
    }
    
    /**
     * Stop the service.
     * @param context    ZenlaFen server context.
     * @throws ServiceException
     */
    public void stop(ZenlaFenContext context) throws ServiceException
    {
        // Guards a stop that arrives before start, or after start failed before the service was
        // assigned.
        if(m_monitorService !=null)
        {
        	m_monitorService.stop(context);
        }
    }

    /**
     * Get start priority.
     * @return int    Returns priority
     */
    public int getStartPriority()
    {
        return m_startPriority;
    }

    /**
     * IActivator implementation.
     * @return int    Returns priority based on m_startPriority
     */
	public int compareTo(Object other)
	{
		// Throws ClassCastException if the other object is not an IActivator.
		IActivator otherActivator = (IActivator)other;

		int iRetVal = 0;

		// Lower priority values sort first; equal priorities compare as 0, so their relative order
		// is left to the sort.
		if (m_startPriority < otherActivator.getStartPriority())
		{
			iRetVal = -1;
		}
		else if (m_startPriority > otherActivator.getStartPriority())
		{
			iRetVal = 1;
		}

		return iRetVal;
	}
}

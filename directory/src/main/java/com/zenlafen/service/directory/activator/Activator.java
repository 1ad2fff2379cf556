package com.zenlafen.service.directory.activator;

import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.directory.impl.DirectoryService;

/**
 * Registers the directory service with the container; the start priority decides where it falls in
 * subsystem start order relative to other activators.
 */
public class Activator implements IActivator
{
    private static final String                 CLASS_NAME                = Activator.class.getName();
    /**
     * Fixed start priority of 2; compareTo orders activators by this value, lower first.
     */
    private static final int                    m_startPriority           = 2;
    private DirectoryService                    m_directoryService        = null;
    ///////////////////// METHODS BEGIN
    /**
     * default constructor.
     *
     */
    public Activator ()
    {

    }   // public Activator

    /**
     * creates and starts the directory service.
     *
     * @param context
     * @throws ServiceException
     */
    public void start (final ZenlaFenContext context) throws ServiceException
    {
        LOGGER.info (CLASS_NAME, "activator started");
        // A fresh service is built on every start, replacing any earlier instance without stopping
        // it.
        m_directoryService = new DirectoryService ();
        m_directoryService.start (context);
    }   // public void start

    /**
     * stops the directory service if it was started.
     *
     * @param context
     * @throws ServiceException
     */
    public void stop (final ZenlaFenContext context) throws ServiceException
    {
        // Guards a stop without a successful start, since the field stays null until start runs.
        if (m_directoryService != null)
            m_directoryService.stop (context);
    }   // public void stop

    /**
     * compare to method for subsystem start priority.
     */
    @SuppressWarnings ("boxing")
    public int compareTo (final Object o)
    {
        // Throws ClassCastException if o is not an IActivator; equal priorities compare as 0.
        final IActivator activator = (IActivator) o;
        int priority               = 0;
        if (m_startPriority < activator.getStartPriority ())
            priority = -1;
        else if (m_startPriority > activator.getStartPriority ())
            priority = 1;
        return priority;
    }   // public int compareTo

    /**
     *
     * @return int the start priority
     */
    @Override
    public int getStartPriority ()
    {
        return m_startPriority;
    }   // public int getStartPriority
}   // public class Activator

/*
 * Plugs the data store into the platform's startup sequence. start looks up the logger service
 * from the context, logs a message, then creates and starts a DataStoreService, which stop later
 * shuts down. Activators are ordered against each other by start priority through compareTo.
 */
package com.zenlafen.service.datastore.activator;

import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.impl.DataStoreService;

public class Activator implements IActivator {

    private static final String CLASS_NAME = Activator.class.getName();

    /**
     * This fixed priority is compared with other activators' priorities; a lower value sorts
     * earlier.
     */
    private final static int m_startPriority = 2;

    private DataStoreService m_dataStoreService = null;    // data store service

    public void start(final ZenlaFenContext context) throws ServiceException {
        //
        // get our logger
        //
        ILoggerService ils = (ILoggerService)context.serviceContext().getService(ILoggerService.class.getName());
        final ILogger logger = ils.getLogger();
        logger.info(CLASS_NAME, "activator started");
        //
        // create and start the dataStore service
        //
        m_dataStoreService = new DataStoreService();
        m_dataStoreService.start(context);
    }

    public void stop(final ZenlaFenContext context) throws ServiceException {
        // The service is null when start never reached its creation, for example when the logger
        // lookup threw.
        if (m_dataStoreService != null) {
            m_dataStoreService.stop(context);
        }
    }

    public int getStartPriority() {
        return m_startPriority;
    }

    public int compareTo(final Object o) {
        final IActivator a = (IActivator)o;
        // return < 0 if less than, == 0 if equal, and > 0 if greater than

        int priority = 0;
        // Only the sign carries meaning. Against another priority of 5 the result is -1, against 2
        // it is 0, and against 1 it is 1. The argument must be an IActivator, or the cast throws
        // ClassCastException.
        if (m_startPriority < a.getStartPriority()) priority = -1;
        else if (m_startPriority > a.getStartPriority()) priority = 1;
        return priority;
    }
}

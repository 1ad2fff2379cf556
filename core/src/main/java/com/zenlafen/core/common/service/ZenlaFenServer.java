/*
 * Runs the back end's lifecycle. main loads a properties file, starts the server, registers stop
 * as a shutdown hook and then blocks its own thread. start copies every property into the system
 * properties, creates deploy/logs, instantiates each class in the comma-separated activator list
 * by its no-argument constructor, sorts them and starts each. stop walks the same list backwards
 * and then clears it. Failures to create, start or stop one activator are logged and the rest
 * carry on.
 */
package com.zenlafen.core.common.service;

import com.zenlafen.core.common.interfaces.IActivator;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Starts the back end: loads the properties, creates the deploy directory, then creates, sorts
 * and starts the activators named in com.zenlafen.system.activators; stops them in reverse order.
 */
public class ZenlaFenServer
{
    private static final String     CLASS_NAME              = ZenlaFenServer.class.getName();
    public static final String      PROPERTY_ACTIVATORS     = "com.zenlafen.system.activators";
    public static final String      PROPERTY_DEPLOY         = "com.zenlafen.system.deploy.directory";

    private final List<IActivator>  m_activators            = new ArrayList<IActivator>();
    /**
     * Null until start; stop passes whatever start left here.
     */
    private ZenlaFenContext         m_context               = null;

    public static void main(String[] args) throws Exception
    {
        Properties properties = new Properties();
        // The first argument names the properties file, else conf/zenlafen.properties relative to
        // the working directory.
        try (Reader reader = new FileReader(args.length > 0 ? args[0] : "conf/zenlafen.properties"))
        {
            properties.load(reader);
        }
        ZenlaFenServer server = new ZenlaFenServer();
        server.start(properties);
        // The hook is added after start returns, so it stops the activators start has built.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        // Joining its own thread never returns, so main stays alive until the JVM shuts down.
        Thread.currentThread().join();
    }

    /**
     * Starts every activator; one that fails is reported and the others go on.
     */
    @SuppressWarnings("unchecked")
    public ZenlaFenContext start(Properties properties)
    {
        for (String name : properties.stringPropertyNames())
        {
            // Every property becomes a system property, overwriting any of the same name, so code
            // that reads System.getProperty sees them.
            System.setProperty(name, properties.getProperty(name));
        }
        // With no deploy property this makes deploy/logs; a failure of mkdirs is not checked.
        new File(properties.getProperty(PROPERTY_DEPLOY, "deploy"), "logs").mkdirs();
        m_context = new ZenlaFenContext(properties);
        // "a.B, c.D,," splits into "a.B", " c.D", "" and ""; blanks are skipped and the rest
        // trimmed, giving a.B and c.D.
        for (String className : properties.getProperty(PROPERTY_ACTIVATORS, "").split(","))
        {
            if (className.trim().isEmpty()) continue;
            try
            {
                // Needs a no-argument constructor; a class that is not an IActivator fails the
                // cast, which the catch reports like any other error.
                m_activators.add((IActivator) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            }
            catch (Exception e)
            {
                LOGGER.error(CLASS_NAME, "cannot create activator[" + className.trim() + "]: " + e);
            }
        }
        // Orders by each activator's compareTo; ties keep list order because Collections.sort is
        // stable.
        Collections.sort(m_activators);
        for (IActivator activator : m_activators)
        {
            try
            {
                activator.start(m_context);
                LOGGER.info(CLASS_NAME, "started " + activator.getClass().getName());
            }
            catch (Exception e)
            {
                LOGGER.error(CLASS_NAME, "failed to start " + activator.getClass().getName() + ": " + e);
                // The stack trace is logged too; this activator stays in the list, so stop will
                // still call its stop.
                LOGGER.logStackTrace(e);
            }
        }
        return m_context;
    }

    public void stop()
    {
        // Reverse of start order, so later-started activators stop before the ones they were
        // started after.
        for (int ix = m_activators.size() - 1; ix >= 0; ix--)
        {
            IActivator activator = m_activators.get(ix);
            try
            {
                activator.stop(m_context);
                LOGGER.info(CLASS_NAME, "stopped " + activator.getClass().getName());
            }
            catch (Exception e)
            {
                LOGGER.error(CLASS_NAME, "failed to stop " + activator.getClass().getName() + ": " + e);
            }
        }
        // Clearing makes a second stop call do nothing.
        m_activators.clear();
    }
}

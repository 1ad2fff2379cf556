/*
 * Builds and caches HybridDatabase pairs by name, each joining a database from the primary
 * delegate connector with the same-named database from the secondary delegate connector.
 * initialize must run before any other call, because it stores the configuration and resolves both
 * delegate connectors. findDatabase reuses a cached pair or looks up both sides. When the
 * secondary is missing or still marked CREATING, findDatabase rebuilds it by cloning from the
 * primary, using a database mutex on the primary so that one server clones while the others poll
 * until it finishes. Wherever a secondary is obtained and is an ESDatabase, it is given its
 * primary database.
 */
package com.zenlafen.service.datastore.api.hybrid;

import com.zenlafen.core.common.interfaces.DatabaseMutex;
import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.interfaces.IDriver;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;
import com.zenlafen.service.datastore.api.ConnectorIdentifier;
import com.zenlafen.service.datastore.api.elasticSearch.ESDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HybridConnector implements IConnector
{

    private static final String CLASS_NAME = HybridConnector.class.getName();
    private IConnector primaryConnector = null;
    private IConnector secondaryConnector = null;
    /**
     * Cache of pairs by database name; the map is wrapped as synchronized, and the methods that
     * check and then put also synchronize on this connector.
     */
    private Map<String, HybridDatabase> databaseMap = Collections.synchronizedMap(new HashMap<String, HybridDatabase>());
    private ConnectorConfiguration configuration = null;

    public HybridConnector()
    {
    }

    public IConnector getPrimaryConnector()
    {
        return primaryConnector;
    }

    public IConnector getSecondaryConnector()
    {
        return secondaryConnector;
    }

    public void initialize(IDataStoreService dss, Object o)
    {
        // The configuration is stored before the log line below because
        // isUseSecondaryForAllRetrieves reads it.
        this.configuration = (ConnectorConfiguration) o;

        LOGGER.forceInfo(CLASS_NAME,
                "Initializing: UseSecondaryForAllRetrieves: " + isUseSecondaryForAllRetrieves());

        ConnectorIdentifier ci = configuration.getPrimaryDelegate();
        // Delegates are looked up by the type and order in the configuration; a missing one fails
        // initialization with IllegalArgumentException.
        primaryConnector = dss.getConnector(ci.getType(), ci.getOrder());

        if (primaryConnector == null)
        {
            throw new IllegalArgumentException("Unable to find primary connector, type [" + ci.getType() + "] order ["
                    + ci.getOrder() + "]");
        }

        ci = configuration.getSecondaryDelegate();
        secondaryConnector = dss.getConnector(ci.getType(), ci.getOrder());

        if (secondaryConnector == null)
        {
            throw new IllegalArgumentException("Unable to find secondary connector, type [" + ci.getType() + "] order ["
                    + ci.getOrder() + "]");
        }
    }

    public synchronized HybridDatabase createDatabase(String databaseName, String userName, String password)
            throws ServiceException
    {
        // A name already in the cache is rejected rather than replaced.
        if (databaseMap.containsKey(databaseName))
        {
            throw new IllegalStateException("Database already exists");
        }

        IDatabase primaryDatabase = primaryConnector.createDatabase(databaseName, userName, password);
        // Both new databases are marked OK before the pair is cached.
        primaryDatabase.setStatus(IDatabaseStatus.OK);

        IDatabase secondaryDatabase = secondaryConnector.createDatabase(databaseName, userName, password);
        secondaryDatabase.setStatus(IDatabaseStatus.OK);

        if (secondaryDatabase instanceof ESDatabase)
        {
            ((ESDatabase) secondaryDatabase).setPrimaryDatabase(primaryDatabase);
        }

        databaseMap.put(databaseName, new HybridDatabase(this, primaryDatabase, secondaryDatabase));

        return databaseMap.get(databaseName);
    }

    public synchronized HybridDatabase findDatabase(String databaseName, String userName, String password)
            throws ServiceException
    {
        // A cached pair skips the delegate lookups but still goes through the secondary check in
        // _find.
        return _find(databaseMap.get(databaseName), databaseName, userName, password);
    }

    private synchronized HybridDatabase _find(HybridDatabase existingHybridDatabase, String databaseName,
            String userName, String password) throws ServiceException
    {
        IDatabase primaryDatabase;
        IDatabase secondaryDatabase;

        if (existingHybridDatabase != null)
        {
            primaryDatabase = existingHybridDatabase.getPrimaryDatabase();
            secondaryDatabase = existingHybridDatabase.getSecondaryDatabase();
        }
        else
        {
            // With no cached pair, a missing primary makes the result null. A missing secondary is
            // handled by the clone step below.
            primaryDatabase = primaryConnector.findDatabase(databaseName, userName, password);
            if (primaryDatabase == null)
            {
                return null;
            }

            secondaryDatabase = secondaryConnector.findDatabase(databaseName, userName, password);

            if (secondaryDatabase instanceof ESDatabase)
            {
                ((ESDatabase) secondaryDatabase).setPrimaryDatabase(primaryDatabase);
            }
        }

        // For example, a secondary found with status CREATING is removed, created again and cloned
        // from the primary by whichever server acquires the CloneDatabase mutex.
        if ((secondaryDatabase == null) || (secondaryDatabase.getStatus() == IDatabaseStatus.CREATING))
        {
            // we need to clone the primary into the secondary; the mutex ensures only one server does it

            boolean gotMutex = DatabaseMutex.createMutex(primaryDatabase, "CloneDatabase", 3600L);
            if (gotMutex)
            {
                try
                {
                    if (secondaryDatabase != null)
                    {
                        LOGGER.forceWarn(CLASS_NAME,
                                "Found existing secondary database but status is " + secondaryDatabase.getStatus()
                                        + " - removing. Will re-clone.");
                        secondaryConnector.removeDatabase(databaseName, userName, password);
                    }

                    secondaryDatabase = secondaryConnector.createDatabase(databaseName, userName, password);

                    if (secondaryDatabase instanceof ESDatabase)
                    {
                        ((ESDatabase) secondaryDatabase).setPrimaryDatabase(primaryDatabase);
                    }

                    secondaryDatabase.cloneFrom(primaryDatabase);
                }
                finally
                {
                    // Released in finally, so a failed clone still lets waiting servers acquire
                    // the mutex.
                    DatabaseMutex.removeMutex(primaryDatabase, "CloneDatabase");
                }
            }
            else
            {
                // loop, waiting for other server to complete the clone
                while (!gotMutex)
                {
                    // Polls once a second; acquiring the mutex here means the cloning server has
                    // released it. This thread holds the connector's lock for the whole wait, so
                    // other createDatabase and findDatabase calls on this connector block
                    // meanwhile.
                    LOGGER.forceInfo(CLASS_NAME, "Waiting for other server to complete database clone");

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex)
                    {
                        // Restores the interrupt flag before turning the interruption into a
                        // ServiceException.
                        Thread.currentThread().interrupt();
                        throw new ServiceException("Interrupted while waiting for other server to complete database clone", ex);
                    }

                    gotMutex = DatabaseMutex.createMutex(primaryDatabase, "CloneDatabase", 3600L);
                }

                LOGGER.forceInfo(CLASS_NAME, "Other server has completed database clone");
                // The mutex was taken only as a signal that cloning ended, so it is released at
                // once.
                DatabaseMutex.removeMutex(primaryDatabase, "CloneDatabase");

                // other server should have created the secondary db
                secondaryDatabase = secondaryConnector.findDatabase(databaseName, userName, password);
                if (secondaryDatabase == null)
                {
                    throw new ServiceException(
                            "Failed to find database even though the other server has finished cloning");
                }

                if (secondaryDatabase instanceof ESDatabase)
                {
                    ((ESDatabase) secondaryDatabase).setPrimaryDatabase(primaryDatabase);
                }
            }
        }

        // A newly built pair, or one with a re-cloned secondary, is cached in place of the old one.
        if (existingHybridDatabase == null || secondaryDatabase != existingHybridDatabase.getSecondaryDatabase())
        {
            HybridDatabase newHybridDatabase = new HybridDatabase(this, primaryDatabase, secondaryDatabase);
            databaseMap.put(databaseName, newHybridDatabase);
            return newHybridDatabase;
        }
        else
        {
            return existingHybridDatabase;
        }
    }

    /**
     * Removes the primary, then the secondary, then the cache entry, and returns true whatever the
     * delegates return.
     */
    public boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException
    {
        primaryConnector.removeDatabase(databaseName, userName, password);
        secondaryConnector.removeDatabase(databaseName, userName, password);
        databaseMap.remove(databaseName);

        return true;
    }

    public void close()
    {
        primaryConnector.close();
        secondaryConnector.close();
    }

    public String getHost()
    {
        throw new RuntimeException("Not Implemented");
    }

    public String getUserName()
    {
        throw new RuntimeException("Not Implemented");
    }

    public String getPassword()
    {
        throw new RuntimeException("Not Implemented");
    }

    public IDriver getDriver()
    {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Package-private so HybridCollection can read the retrieve-routing setting through its
     * database's connector; requires initialize to have run.
     */
    boolean isUseSecondaryForAllRetrieves()
    {
        return configuration.isUseSecondaryForAllRetrieves();
    }
}

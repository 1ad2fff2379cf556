/*
 * Pairs a primary and a secondary IDatabase and builds HybridCollection wrappers over same-named
 * collections in both. findCollection caches wrappers by name, and a collection present only in
 * the primary gets a matching one created in the secondary. The name, scanning and indexing come
 * from the primary alone, while read-only state and SQL support combine both sides.
 */
package com.zenlafen.service.datastore.api.hybrid;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.service.ServiceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HybridDatabase implements IDatabase
{
    /**
     * Package-private so HybridCollection can read the connector's routing setting.
     */
    HybridConnector connector;
    private IDatabase primaryDatabase = null;
    private IDatabase secondaryDatabase = null;

    public HybridDatabase(HybridConnector connector, IDatabase primary, IDatabase secondary) throws ServiceException
    {
        this.connector = connector;
        primaryDatabase = primary;
        secondaryDatabase = secondary;
    }

    /**
     * Creates the collection in both databases and returns a new wrapper that is not put in the
     * collections cache, so a later findCollection builds and caches its own.
     */
    public synchronized HybridCollection createCollection(String collectionName) throws ServiceException
    {
        ICollection primaryCollection = primaryDatabase.createCollection(collectionName);
        ICollection secondaryCollection = secondaryDatabase.createCollection(collectionName);

        return new HybridCollection(this, collectionName, primaryCollection, secondaryCollection);
    }

    public IDatabase getPrimaryDatabase()
    {
        return primaryDatabase;
    }

    public IDatabase getSecondaryDatabase()
    {
        return secondaryDatabase;
    }

    public IDatabaseStatus getStatus() throws ServiceException
    {
        throw new RuntimeException("Not Implemented");
    }

    public void setStatus(IDatabaseStatus status) throws ServiceException
    {
        throw new RuntimeException("Not Implemented");
    }

    public void cloneFrom(IDatabase database) throws ServiceException
    {
        throw new RuntimeException("Not Implemented");
    }

    public boolean isReadOnly() throws ServiceException
    {
        return (primaryDatabase.isReadOnly() || secondaryDatabase.isReadOnly());
    }

    public String getDatabaseName()
    {
        return primaryDatabase.getDatabaseName();
    }

    /**
     * Cache of wrappers by name, used only inside the synchronized findCollection and
     * removeCollection.
     */
    private Map<String, HybridCollection> collections = new TreeMap<String, HybridCollection>();

    public synchronized HybridCollection findCollection(String collectionName) throws ServiceException
    {
        if (collections.containsKey(collectionName))
        {
            return collections.get(collectionName);
        }

        ICollection primaryCollection = primaryDatabase.findCollection(collectionName);
        // A name unknown to the primary yields null and caches nothing.
        if (primaryCollection == null)
        {
            return null;
        }

        ICollection secondaryCollection = secondaryDatabase.findCollection(collectionName);
        // A secondary that lacks this collection gets it created here; nothing is copied from the
        // primary's contents.
        if (secondaryCollection == null)
        {
            secondaryCollection = secondaryDatabase.createCollection(collectionName);
        }

        HybridCollection hybridCollection = new HybridCollection(this, collectionName, primaryCollection,
                secondaryCollection);
        collections.put(collectionName, hybridCollection);

        return hybridCollection;
    }

    public synchronized boolean removeCollection(String collectionName) throws ServiceException
    {
        // Removes from the primary and reports its result; the secondary's result is ignored, and
        // the cached wrapper is dropped either way.
        boolean retVal = primaryDatabase.removeCollection(collectionName);

        secondaryDatabase.removeCollection(collectionName);

        collections.remove(collectionName);

        return retVal;
    }

    public boolean indexCollection(String collectionName)
    {

        return primaryDatabase.indexCollection(collectionName);
    }

    public List<ICollection> scan() throws ServiceException
    {
        return primaryDatabase.scan();
    }

    public boolean supportsSQL()
    {
        return (primaryDatabase.supportsSQL() || secondaryDatabase.supportsSQL());
    }

    public Connection getConnection(String userName, String password) throws SQLException
    {
        // Prefers the primary when it supports SQL, otherwise the secondary, and throws a
        // RuntimeException when neither does.
        if (primaryDatabase.supportsSQL())
        {
            return primaryDatabase.getConnection(userName, password);
        }
        else if (secondaryDatabase.supportsSQL())
        {
            return secondaryDatabase.getConnection(userName, password);
        }

        throw new RuntimeException("not supported");
    }
}

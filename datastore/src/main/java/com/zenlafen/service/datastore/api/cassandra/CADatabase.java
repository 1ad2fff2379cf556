/*
 * Wraps a Cassandra CaDatabase as an IDatabase and produces CACollection wrappers that inherit its
 * permission string. Creating and removing collections requires "rw" permission in any case, while
 * lookups do not. Database status lives only in this wrapper, and read-only is derived from both
 * the status and the permission. Exceptions from the wrapped database are logged and rethrown as
 * ServiceException, except in indexCollection, which answers false.
 */
package com.zenlafen.service.datastore.api.cassandra;

import com.zenlafen.cassandra.api.CaCollection;
import com.zenlafen.cassandra.api.CaDatabase;
import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CADatabase implements IDatabase {
    private CaDatabase m_database = null;
    private String m_permission = null;

    private CADatabase() {
        super();
    }

    public CADatabase(final CaDatabase database, final String permission) {
        m_database = database;
        m_permission = permission;
    }

    public String getDatabaseName() {
        return m_database.getDatabaseName();
    }

    public List<ICollection> scan() throws ServiceException {
        List<ICollection> collectionList = new ArrayList<ICollection>();

        try {
            List<CaCollection> caCollectionList = m_database.scan();
            // A null or empty result from the wrapped database yields an empty list, never null.
            if ((caCollectionList != null) && (caCollectionList.size() > 0)) {
                for (CaCollection c : caCollectionList) {
                    // Each wrapper gets this database's permission, so the same write rule applies
                    // to every collection.
                    collectionList.add(new CACollection(c, m_permission));
                }
            }
            return collectionList;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    public ICollection createCollection(final String collectionName) throws ServiceException {
        CACollection collection = null;

        // The permission is checked before the wrapped database is touched, so nothing is created
        // on a read-only database.
        if (!(m_permission.equalsIgnoreCase(ConnectorConfiguration.RW))) {
            throw new ServiceException("Invalid permission to create collection");
        }

        try {
            CaCollection caCollection = m_database.createCollection(collectionName);
            collection = new CACollection(caCollection, m_permission);
            return collection;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    public ICollection findCollection(final String collectionName) throws ServiceException {
        CACollection collection = null;

        try {
            CaCollection caCollection = m_database.findCollection(collectionName);
            // A missing collection comes back as null, not as an exception.
            if (caCollection == null) return null;
            collection = new CACollection(caCollection, m_permission);
            return collection;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    // If the lookup throws, report the collection as not found
    public boolean indexCollection(final String collectionName) {
        boolean didFind = true;

        try {
            didFind = m_database.indexCollection(collectionName);
            return didFind;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean removeCollection(final String collectionName) throws ServiceException {
        boolean didRemove = false;

        if (!(m_permission.equalsIgnoreCase(ConnectorConfiguration.RW))) {
            throw new ServiceException("Invalid permission to remove collection");
        }

        try {
            didRemove = m_database.removeCollection(collectionName);
            return didRemove;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    // Database status is only held locally
    private IDatabaseStatus status = IDatabaseStatus.OK;

    public boolean isReadOnly() {
        // A Cassandra database is read only if our status says so, or our m_permission field says so
        return (status != IDatabaseStatus.OK) || (!m_permission.equalsIgnoreCase(ConnectorConfiguration.RW));
    }

    public IDatabaseStatus getStatus() throws ServiceException {
        return status;
    }

    public void setStatus(final IDatabaseStatus newStatus) throws ServiceException {
        // Any value is accepted, including null, with no check.
        status = newStatus;
    }

    // Cloning is not supported for Cassandra
    public void cloneFrom(IDatabase iDatabase) throws ServiceException {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * This returns false, and getConnection below throws RuntimeException whatever the
     * credentials.
     */
    public boolean supportsSQL() {
        return false;
    }

    public Connection getConnection(final String userName, final String password) throws SQLException {
        throw new RuntimeException("not supported");
    }

}

/*
 * Opens the Cassandra driver from a ConnectorConfiguration and hands out CADatabase wrappers,
 * carrying the configured permission, for databases it creates or finds. initialize must run
 * first, because it saves the configuration that every other method reads. Database calls reach
 * the driver through CaDriver.instance() rather than a stored reference. Driver exceptions are not
 * rethrown: create and find then return null, and remove returns false.
 */
package com.zenlafen.service.datastore.api.cassandra;

import com.zenlafen.cassandra.api.CaDatabase;
import com.zenlafen.cassandra.api.CaDriver;
import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDriver;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;

public class CAConnector implements IConnector {
    private ConnectorConfiguration m_configuration = null;

    public void initialize(final IDataStoreService dss, final Object configuration) {
        try {
            // Save configuration
            m_configuration = (ConnectorConfiguration)configuration;
            // Hook up with the Cassandra driver
            new CaDriver(m_configuration.getDriver(), m_configuration.getHost(), m_configuration.getPort());
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    public IDriver getDriver() {
        return null;
    }

    public void close() {
        CaDriver.instance().close();
    }

    public String getHost() {
        return m_configuration.getHost();
    }

    public String getUserName() {
        return m_configuration.getUserName();
    }

    public String getPassword() {
        return m_configuration.getPassword();
    }

    public IDatabase createDatabase(final String databaseName, final String userName, final String password) throws ServiceException {
        CADatabase database = null;

        // The permission is checked before the driver is contacted, so a read-only connector
        // throws ServiceException rather than returning null.
        if (!(m_configuration.getPermission().equalsIgnoreCase(ConnectorConfiguration.RW))) {
            throw new ServiceException("Invalid permission to create database");
        }

        try {
            CaDatabase caDatabase = CaDriver.instance().createDatabase(databaseName, userName, password);
            database = new CADatabase(caDatabase, m_configuration.getPermission());
            return database;
        } catch (Exception e) {
        }
        return null;
    }

    public IDatabase findDatabase(final String databaseName, final String userName, final String password) {
        CADatabase database = null;

        try {
            CaDatabase caDatabase = CaDriver.instance().findDatabase(databaseName, userName, password);
            // A database the driver cannot find yields null, and so does any exception.
            if (caDatabase != null) {
                database = new CADatabase(caDatabase, m_configuration.getPermission());
            }
            return database;
        } catch (Exception e) {
        }
        return null;
    }

    public boolean removeDatabase(final String databaseName, final String userName, final String password) throws ServiceException {
        boolean itWorked = false;

        if (!(m_configuration.getPermission().equalsIgnoreCase(ConnectorConfiguration.RW))) {
            throw new ServiceException("Invalid permission to remove database");
        }

        try {
            // If the driver throws, itWorked stays false and false is returned.
            itWorked = CaDriver.instance().removeDatabase(databaseName, userName, password);
            return itWorked;
        } catch (Exception e) {
        }
        return itWorked;
    }
}

/*
 * Builds a MyDriver from a ConnectorConfiguration and hands out databases wrapped in MSDatabase.
 * initialize must run first, because until then m_configuration and m_driver are null and every
 * other method that reads them throws NullPointerException. The configured permission gates
 * creating and removing databases, which require "rw" ignoring case, and it is passed on to each
 * database that is found. Driver failures become a ServiceException carrying only the message,
 * except in findDatabase, which returns null instead.
 */
package com.zenlafen.service.datastore.api.mysql;

import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDriver;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.mysql.api.MyDatabase;
import com.zenlafen.mysql.api.MyDriver;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;

public class MSConnector implements IConnector {
	/**
	 * Tag used for this class's log lines.
	 */
	private static final String CLASS_NAME = MSConnector.class.getName();
    private ConnectorConfiguration m_configuration = null;
    /**
     * Created once in initialize; getDriver returns null before that.
     */
    private MyDriver m_driver = null;

    public IDriver getDriver() { return m_driver; }

    /**
     * Any failure here is logged and thrown, so the start that initializes this connector fails.
     */
    @Override
    public void initialize(IDataStoreService dss, Object o) {
        try {
            // The object passed in must be a ConnectorConfiguration. Any other type raises
            // ClassCastException, which is logged and rethrown by the catch below.
            m_configuration = (ConnectorConfiguration) o;
            
            // Logs the pool bounds taken from the configuration before the driver is built.
            LOGGER.info(CLASS_NAME, "max[" + m_configuration.getMaxConnections() + "] min[" + m_configuration.getMinConnections() + "]");
            
            // Loads the driver class named in the configuration, which lets a JDBC driver register
            // itself; an unknown name throws ClassNotFoundException, handled by the catch below.
            Class.forName(m_configuration.getDriver());
            // All connection, blob-store and pool settings come straight from the configuration;
            // none are defaulted here.
            m_driver = new MyDriver(m_configuration.getHost(), m_configuration.getPort(), 
                    m_configuration.getUserName(), m_configuration.getPassword(), m_configuration.getBlobStore(),
                    m_configuration.getBlobUri(), m_configuration.getBlobCredentials(),m_configuration.getMinConnections(),
                    m_configuration.getMaxConnections(), m_configuration.getThreshold(), m_configuration.getDoTest(), m_configuration.getDoPopulateMetadata());

        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            // The cause is kept on the IllegalStateException and its text is also added to the
            // message.
            throw new IllegalStateException("MSConnector: failed to initialize - " + e, e);
        }
    }

    /**
     * Does nothing; the driver stays in place.
     */
    @Override
    public void close() { }

    public String getHost() {
        return m_configuration.getHost();
    }

    public String getUserName() {
        return m_configuration.getUserName();
    }

    public String getPassword() { return m_configuration.getPassword(); }

    @Override
    public IDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException {

        // Checked before the driver is called, so a connector without "rw" never attempts a
        // create.
        if (!m_configuration.getPermission().equalsIgnoreCase("rw")) {
            throw new ServiceException("Invalid permission to create database");
        }

        MSDatabase database = null;

        try {
            MyDatabase myDatabase = m_driver.createDatabase(databaseName, userName, password);
            if (myDatabase == null) {
                return null;
            }

            // Wrapped with "rw"; the check above already required the configured permission to be
            // that, ignoring case.
            database = new MSDatabase(myDatabase, "rw");
        }
        catch (Exception e) {
            // A failed create falls back to a lookup with the same credentials, so an existing
            // database is returned instead of an error; only when that lookup gives null is the
            // original message thrown, without its cause.
            IDatabase foundDatabase = findDatabase(databaseName, userName, password);
            if (foundDatabase != null) {
                return foundDatabase;
            }
            
            throw new ServiceException(e.getMessage());
        }

        return database;
    }

    @Override
    public IDatabase findDatabase(String databaseName, String userName, String password) {
        MSDatabase database = null;

        try {
            // Any exception here is caught below and returned as null with no log, so a caller
            // sees the same result for a missing database and a failed lookup.
            MyDatabase myDatabase = m_driver.findDatabase(databaseName, userName, password);
            if (myDatabase == null) {
                return null;
            }

            database = new MSDatabase(myDatabase, m_configuration.getPermission());
        }
        catch (Exception e) {
            return null;
        }

        return database;
    }

    @Override
    public boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException {
        boolean didRemove = false;

        if (!m_configuration.getPermission().equalsIgnoreCase("rw")) {
            throw new ServiceException("Invalid permission to remove database");
        }

        try {
            // The boolean from the driver is returned as is; an exception keeps only its message.
            didRemove = m_driver.removeDatabase(databaseName, userName, password);
        }
        catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }

        return didRemove;
    }

}

package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

/**
 * A data store, loaded by class name from the datastore configuration and initialized with its
 * ConnectorConfiguration.
 */
public interface IConnector
{
    void initialize(IDataStoreService dataStoreService, Object configuration);
    /**
     * Every database call takes the user name and password along with the database name.
     */
    IDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException;
    IDatabase findDatabase(String databaseName, String userName, String password) throws ServiceException;
    boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException;
    void close();
    String getHost();
    String getUserName();
    String getPassword();
    IDriver getDriver();
}

package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

/**
 * The datastore service: database calls go to the primary connector; any connector is found by
 * type and order.
 */
public interface IDataStoreService
{
    /**
     * order picks among several connectors registered under one type.
     */
    IConnector getConnector(String type, int order);
    IConnector getPrimaryConnector();
    IDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException;
    IDatabase findDatabase(String databaseName, String userName, String password) throws ServiceException;
    /**
     * Like the three-argument form, but it also names the domain to look in.
     */
    IDatabase findDatabase(String domain, String databaseName, String userName, String password) throws ServiceException;
    boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException;
}

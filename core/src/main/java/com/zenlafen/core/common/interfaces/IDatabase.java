/*
 * Creates, finds, removes, indexes and lists a database's collections, reads and writes its
 * status, clones another database into it, and opens a JDBC Connection when supportsSQL says it
 * can.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * A database of one connector: its collections and its status.
 */
public interface IDatabase
{
    IDatabaseStatus getStatus() throws ServiceException;
    void setStatus(IDatabaseStatus status) throws ServiceException;
    boolean isReadOnly() throws ServiceException;
    void cloneFrom(IDatabase sourceDatabase) throws ServiceException;
    String getDatabaseName();
    ICollection createCollection(String name) throws ServiceException;
    /**
     * DatabaseMutex treats null as an absent collection and calls createCollection next.
     */
    ICollection findCollection(String name) throws ServiceException;
    boolean removeCollection(String name) throws ServiceException;
    boolean indexCollection(String name);
    List<ICollection> scan() throws ServiceException;
    boolean supportsSQL();
    Connection getConnection(String userName, String password) throws SQLException;
}

/*
 * Holds the databases handed out by one HSQLDB connector, keyed by name in a sorted map, and
 * passes its configuration values through to them. Construction loads the HSQLDB JDBC driver, and
 * initialize must then supply the ConnectorConfiguration before any getter runs. createDatabase
 * and findDatabase fill and read the map. removeDatabase shuts an open database down, deletes its
 * files on disk and drops its map entry.
 */
package com.zenlafen.service.datastore.api.hsqldb;

import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDriver;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class HSQLConnector implements IConnector
{
    private ConnectorConfiguration       configuration = null;
    /**
     * Keyed by the name exactly as passed in; only createDatabase and removeDatabase change it.
     */
    private final Map<String, HSQLDatabase> databaseMap  = new TreeMap<String, HSQLDatabase>();
    
    public HSQLConnector() throws ClassNotFoundException
    {
        // Loading the driver class by name registers it with DriverManager; without the HSQLDB
        // library on the classpath the constructor fails with ClassNotFoundException.
        Class.forName("org.hsqldb.jdbcDriver");
    }
    
    public void initialize(IDataStoreService dss, Object o)
    {
        // The cast fails with ClassCastException for any other object type, and every getter below
        // reads this field, so initialize must run before them.
        configuration = (ConnectorConfiguration)o;
    }
    
    public IDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException
    {
        // A duplicate name is rejected before the try block, so it surfaces as
        // IllegalStateException rather than being wrapped in ServiceException.
        if (databaseMap.containsKey(databaseName))
        {
            throw new IllegalStateException("createDatabase called, but database [" + databaseName + "] already exists");
        }
        try
        {
            HSQLDatabase database = new HSQLDatabase(this, databaseName, userName, password);
            databaseMap.put(databaseName, database);
            return database;
        }
        catch( Exception e )
        {
            // Any failure from the HSQLDatabase constructor is wrapped here, including its
            // ServiceException for a name with more than one dot; the map is only updated after
            // construction succeeds.
            throw new ServiceException(e);
        }
    }
    public String getHost()
    {
        return configuration.getHost();
    }
    public String getUserName()
    {
        return configuration.getUserName();
    }
    public String getPassword()
    {
        return configuration.getPassword();
    }
    public String getPermission()
    {
    	// Falls back to "rw" when the configuration gives no permission.
    	return (configuration.getPermission() != null) ? configuration.getPermission() : "rw";
    }
    public String getBlobUri()
    {
        return configuration.getBlobUri();
    }
    public String getBlobStore()
    {
        return configuration.getBlobStore();
    }
    public String getBlobCredentials()
    {
        return configuration.getBlobCredentials();
    }

    public IDatabase findDatabase(String databaseName, String userName, String password) throws ServiceException
    {
        // Looks up by name only; user name and password are not checked, and an unknown name
        // yields null.
        return databaseMap.get(databaseName);
    }
    
    public boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException
    {
        try
        {
            HSQLDatabase database = databaseMap.get(databaseName);
            // The pool is created on a database's first connection, so a database never connected
            // to has no engine to stop and goes straight to file deletion.
            if (database != null && database._connectionPool != null)
            {
                // The engine keeps an open database in memory, so it is shut down before its files
                // go; otherwise a database created again under this name would still hold the data.
                database.getConnection().createStatement().execute("SHUTDOWN");
                // Closing the pool after SHUTDOWN releases the pooled connections to the stopped
                // database.
                database._connectionPool.shutdown();
            }
            // Same relative path the database's JDBC URL uses, resolved against the working
            // directory; it is deleted even when the name is not in the map, and the method still
            // returns true.
            File hsqldbDir = new File("hsqldb" + File.separator + HSQLDataStoreService.normalize(databaseName));
            FileUtil.deleteDirectory(hsqldbDir);
            databaseMap.remove(databaseName);
            return true;
        }
        catch( Exception e )
        {
            throw new ServiceException(e);
        }
        
    }
    
    public IDriver getDriver()
    {
        throw new RuntimeException("Not Implemented");
    }
    
    public void close(){}
    
}

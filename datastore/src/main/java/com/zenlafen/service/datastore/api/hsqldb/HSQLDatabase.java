/*
 * Represents one HSQLDB database stored in files under hsqldb/<normalized name>, together with the
 * collections created on it during this process. The constructor only splits the name and records
 * credentials. No database file is opened until the first getConnection call builds a BoneCP pool,
 * which later connection requests reuse. Collections live in an in-memory map: createCollection
 * builds an HSQLCollection bound to this database, and removeCollection drops the matching table
 * over a pooled connection before forgetting the entry. Permission and blob settings are passed
 * through from the connector.
 */
package com.zenlafen.service.datastore.api.hsqldb;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HSQLDatabase implements IDatabase
{
	/**
	 * Starts as OK; isReadOnly treats every other status as read-only.
	 */
	private IDatabaseStatus           status = IDatabaseStatus.OK;
	
    private HashMap<String,ICollection> m_collections = new HashMap<String,ICollection>();
    private String                      databaseName;
    private String                      userName;
    private String                      password;
    private String                      domain;
    private String                      context;
    private HSQLConnector               connector;
    
    public HSQLDatabase(HSQLConnector connector, String databaseName, String userName, String password) throws ServiceException
    {
    	// Null credentials are replaced with the HSQLDB default user SA and its default password.
    	if (userName == null) userName = "SA";
    	if (password == null) password = "";

        this.connector      = connector;
        // split drops trailing empty parts, so "sales." yields one part and becomes context
        // "sales" in the system domain, while "a.b.c" has three parts and is rejected.
        String[] parts      = databaseName.split("\\.");		// first level is a domain, second is a context
        if (parts.length == 1) {					// system domain
        	domain = "system";
        	context = parts[0];
        } else if (parts.length == 2) {				// any other domain
        	domain = parts[0];
        	context = parts[1];
        } else {
        	throw new ServiceException("Illegal databaseName " + databaseName);
        }
        // The stored name keeps its dot; normalize turns it into an underscore only when paths and
        // table names are built.
        this.databaseName   = databaseName;
        this.userName       = userName;
        this.password       = password;
    }

    public String getBlobUri() {
    	return connector.getBlobUri();
    }
    
    public String getBlobStore() {
    	return connector.getBlobStore();
    }
    
    public String getBlobCredentials() {
    	return connector.getBlobCredentials();
    }
    
    public String getDomain() {
    	return domain;
    }

    public String getContext() {
    	return context;
    }
    
    public String getPermission() {
    	return connector.getPermission();
    }
	/**
	 * The double quotes make HSQLDB treat the name as a delimited, case-sensitive identifier;
	 * "orders.v1" becomes "ORDERS_V1" inside quotes.
	 */
	public String getNormalizedTableName(String collectionName){
        return "\"" + HSQLDataStoreService.normalize(collectionName) + "\"";
	}
 
	public boolean isReadOnly() {
		return (status != IDatabaseStatus.OK);
	}

	public IDatabaseStatus getStatus() throws ServiceException {
		return status;
	}
	
	public void setStatus(IDatabaseStatus status) throws ServiceException {
		this.status = status;
	}

	public void cloneFrom(IDatabase database) throws ServiceException {
		throw new RuntimeException("Not Implemented");		
	}

	public String getDatabaseName()
    {
        return databaseName;
    }
    
    public ICollection createCollection(String collectionName) throws ServiceException
    {
        // Duplicates are detected by the name as given, not by its normalized form.
        if( m_collections.get(collectionName) != null )
        {
            throw new ServiceException("ResourceCollection " + collectionName + " already exists");
        }
        try
        {
            ICollection collection = new HSQLCollection(this, collectionName);
            m_collections.put(collectionName, collection);
            return collection;
        }
        catch( Exception e )
        {
            // The cause is folded into the message text; the map is only updated when the
            // HSQLCollection constructor returns.
            throw new ServiceException("Failed to create collection " + collectionName + " : " + e);
        }
    }
    
    public List<ICollection> scan() throws ServiceException
    {
        List<ICollection> collectionList = new ArrayList<ICollection>();
        // Copies the values into a new list, so callers can change it without touching the map;
        // the order follows the HashMap and is unspecified.
        for(ICollection collection : m_collections.values())
        {
            collectionList.add(collection);
        }
        return collectionList;
    }
    
    public ICollection findCollection(String collectionName) throws ServiceException
    {
        return m_collections.get(collectionName);
    }
    
    public boolean removeCollection(String collectionName) throws ServiceException
    {
    	
        try
        {
            Connection connection = null;
            Statement statement = null;
            try
            {
                connection = getConnection();
                statement = connection.createStatement();
                // A failed DROP, for example when no such table exists, is only logged, so the
                // collection is still removed from the map below.
                try{
                	statement.executeUpdate("DROP TABLE " + getNormalizedTableName(collectionName));
                } catch( SQLException ignore ){
                	LOGGER.error("HSQLDatabase", ignore.toString());
                }
            }
            finally
            {
                // Close errors are swallowed so they cannot replace the result; closing a pooled
                // connection hands it back to the pool.
                try
                {
                    if( statement != null ){ statement.close(); }
                    if( connection != null ){ connection.close(); }
                }
                catch( Throwable t ){}
            }
            // True only when a collection of that name was registered here, whether or not the
            // DROP succeeded.
            return m_collections.remove(collectionName) != null;
        }
        catch( Exception e )
        {
            throw new ServiceException("Failed to remove collection " + collectionName + " : " + e);
        }
    }
    
    public boolean indexCollection(String collectionName)
    {
        throw new RuntimeException("Not Implemented");
    }
    
    public boolean supportsSQL()
    {
    	return true;
    }
    /**
     * The null credentials are replaced inside getConnectionPool anyway.
     */
    synchronized Connection getConnection() throws SQLException
    {
        return getConnection (null, null);
    }

    public synchronized Connection getConnection(String userName, String password) throws SQLException
    {
        BoneCP pool = getConnectionPool(userName, password);        // Make sure our connection pool is up-to-date
        // Connections in use are those created minus those free; for example 20 created with 17
        // free means 3 in use, and each new peak is logged.
        int currentlyUsed = pool.getTotalCreatedConnections() - pool.getTotalFree();
        if (currentlyUsed > highWaterMark) {
            highWaterMark = currentlyUsed; LOGGER.forceInfo("HSQLDatabase.getConnection()", "New high-water mark: Created: " + pool.getTotalCreatedConnections() + " Free: " + pool.getTotalFree() );
        }
        return pool.getConnection();
    }

    /**
     * Package-visible so the connector can shut the pool down in removeDatabase; null until the
     * first connection request.
     */
    BoneCP _connectionPool = null;
    private int    highWaterMark  = 0;
    private String         savedUserName  = "";
    private String         savedPassword  = "";
    private synchronized BoneCP getConnectionPool(String userName, String password) throws SQLException
    {
    	// The arguments are overwritten with SA, so the saved values match after the first call
    	// and the pool is built only once per database object.
    	userName = "SA";		// Hard code for HSQL
    	password = "";			// Hard code for HSQL

        if (_connectionPool == null || ! savedUserName.equals(userName) || ! savedPassword.equals(password)) {
        	savedUserName = userName; savedPassword = password;
            if (_connectionPool != null) _connectionPool.shutdown();
            BoneCPConfig config = new BoneCPConfig();
            // File-mode URL whose directory and file prefix are both the normalized name; for
            // example database "sales.q1" opens hsqldb/SALES_Q1/SALES_Q1, and sql.syntax_mys=true
            // makes HSQLDB accept MySQL syntax.
            config.setJdbcUrl("jdbc:hsqldb:file:hsqldb/" + HSQLDataStoreService.normalize(databaseName) + "/" + HSQLDataStoreService.normalize(databaseName)+";sql.syntax_mys=true");
            config.setUsername("SA"); config.setPassword("");
            // Four partitions of 5 to 20 connections each allow 20 to 80 pooled connections.
            config.setMinConnectionsPerPartition(5);
            config.setMaxConnectionsPerPartition(20);
            config.setPartitionCount(4);
            _connectionPool = new BoneCP(config);
        }
        return _connectionPool;
    }
}

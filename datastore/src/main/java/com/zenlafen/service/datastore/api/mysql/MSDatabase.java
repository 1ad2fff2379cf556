/*
 * Adapts a MyDatabase to IDatabase, wrapping each collection it scans, finds or creates in
 * MSCollection, and serving SQL access through BoneCP JDBC connection pools. The permission given
 * at construction is passed to each collection scanned or found and gates creating and removing
 * collections, while a collection just created is wrapped with "rw". A status field, OK at the
 * start and changed only through setStatus, combines with the permission in isReadOnly.
 * getConnection and getConnectionPool are both synchronized on this object, so only one thread at
 * a time creates pools or updates the high-water mark.
 */
package com.zenlafen.service.datastore.api.mysql;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.mysql.api.MyCollection;
import com.zenlafen.mysql.api.MyDatabase;
import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MSDatabase implements IDatabase {
    private static final String CLASS_NAME = MSDatabase.class.getName();
	/**
	 * The database that every collection call is forwarded to; it also supplies the JDBC URI and
	 * name for the pools.
	 */
	private MyDatabase m_database = null;
    private String m_permission = null;

    @SuppressWarnings("unused")
	private MSDatabase() { }

    public MSDatabase(MyDatabase database, String permission) {
        m_database = database;
        m_permission = permission;
    }

    /**
     * Not tied to the wrapped database; only setStatus changes it, and any value other than OK
     * makes isReadOnly true.
     */
    private IDatabaseStatus status = IDatabaseStatus.OK;
    
    @Override
    public boolean isReadOnly() {
    	// Read-only when either the status is not OK or the permission is not "rw" ignoring case;
    	// for example, status OK with "RW" gives false, and status OK with "r" gives true.
    	return ( (status != IDatabaseStatus.OK) || (!m_permission.equalsIgnoreCase("rw")) ); 
    }

    @Override
    public IDatabaseStatus getStatus() throws ServiceException {
    	return status;
    }
    
    @Override
    public void setStatus(IDatabaseStatus status) throws ServiceException { 
    	// A null status counts as not OK, so isReadOnly then returns true.
    	this.status = status;
    }

    @Override
    public void cloneFrom(IDatabase database) throws ServiceException { throw new RuntimeException("Not Implemented"); }

    @Override
    public String getDatabaseName() {
        return m_database.getDatabaseName();
    }

    @Override
    public List<ICollection> scan() throws ServiceException {
        List<ICollection> collectionList = new ArrayList<ICollection>();

        try {
            List<MyCollection> caCollectionList = m_database.scan();
            // A null or empty scan gives an empty list, so callers never receive null from this
            // method.
            if ((caCollectionList == null) || (caCollectionList.size() <= 0)) {
                return collectionList;
            }

            Iterator<MyCollection> iterator = caCollectionList.iterator();
            while (iterator.hasNext()) {
            	MyCollection caCollection = iterator.next();
                // Each collection carries this database's permission.
                ICollection collection = new MSCollection(caCollection, m_permission);
                collectionList.add(collection);
            }
        }
        catch (Exception e) {
        	LOGGER.logStackTrace(e);
            // The stack trace is logged, but the ServiceException keeps only the message, not the
            // cause.
            throw new ServiceException(e.getMessage());
        }

        return collectionList;
    }

    @Override
    public ICollection createCollection(String collectionName) throws ServiceException {
        MSCollection collection = null;

        if (!m_permission.equalsIgnoreCase("rw")) {
            throw new ServiceException("Invalid permission to create collection");
        }

        try {
            MyCollection caCollection = m_database.createCollection(collectionName);
            // A newly created collection is always writable through its wrapper.
            collection = new MSCollection(caCollection, "rw");
        }
        catch (Exception e) {
        	LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
        return collection;
    }

    @Override
    public ICollection findCollection(String collectionName) throws ServiceException {
        MSCollection collection = null;

        try {
            MyCollection caCollection = m_database.findCollection(collectionName);
            // Unlike scan, a missing collection comes back as null.
            if (caCollection == null) {
                return null;
            }

            collection = new MSCollection(caCollection, m_permission);
        }
        catch (Exception e) {
        	LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }

        return collection;
    }

    @Override
    public boolean indexCollection(String collectionName) {
        // Any failure below reads as false; otherwise the wrapped database's answer replaces this
        // initial value.
        boolean didFind = true;

        try {
            didFind = m_database.indexCollection(collectionName);
        }
        catch (Exception e) {
            return false;
        }

        return didFind;
    }

    @Override
    public boolean removeCollection(String collectionName) throws ServiceException {
        boolean didRemove = false;

        if (!m_permission.equalsIgnoreCase("rw")) {
            throw new ServiceException("Invalid permission to remove collection");
        }

        try {
            didRemove = m_database.removeCollection(collectionName);
            // Logged as a warning whenever the call returns without throwing, whatever boolean it
            // returned.
            LOGGER.forceWarn(CLASS_NAME, "Successfully dropped table "+collectionName+" from database "+getDatabaseName());
        }
        catch (Exception e) {
        	LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
        return didRemove;
    }
    
    @Override
    public boolean supportsSQL() {
    	// Always true; getConnection provides JDBC access to this database.
    	return true;
    }
    
	@Override
	public synchronized Connection getConnection(String userName, String password) throws SQLException {
		// Both methods lock this object, so two threads asking for the same new credentials cannot
		// build two pools for one pair.
		BoneCP pool = getConnectionPool(userName,password); // synchronized!
		
		// Stats
		int currentlyUsed = pool.getTotalCreatedConnections() - pool.getTotalFree();
		// Connections in use are created minus free; for example, 4 created and 1 free gives 3,
		// which is logged only if it beats the largest count seen so far.
		if (currentlyUsed > highWaterMark) {
			highWaterMark = currentlyUsed;
			LOGGER.forceInfo("MSDatabase.getConnection()", "New high-water mark: Created: "+pool.getTotalCreatedConnections()+" Free: "+pool.getTotalFree());
		}
		
		// The caller holds the returned connection and must close it to give it back to the pool.
		return pool.getConnection();
	}
	
	/**
	 * Largest in-use count seen by getConnection; a single value shared by all pools of this
	 * object, and it only grows.
	 */
	private int highWaterMark = 0;

	// One pool for each pair of credentials, kept open for the connections borrowed from it
	private Map<List<String>, BoneCP> _connectionPools = new HashMap<List<String>, BoneCP>();
	/**
	 * Switching credentials takes the pool of the new ones, creating it the first time, and leaves
	 * the other pools open. Null credentials are treated as "", so null and empty share one pool.
	 */
	private synchronized BoneCP getConnectionPool(String userName, String password) throws SQLException {
		if (userName == null) { userName = ""; }
		if (password == null) { password = ""; }
		
		// Arrays.asList gives a list with value-based equals and hashCode, so equal credential
		// strings find the same map entry.
		List<String> credentials = Arrays.asList(userName, password);
		BoneCP pool = _connectionPools.get(credentials);
		if (pool == null) {
			BoneCPConfig config = new BoneCPConfig();
			
			String jdbcUri = m_database.getJdbcUri();
			String dbSuffix = "/"+this.getDatabaseName();
			if (!jdbcUri.endsWith(dbSuffix)) { jdbcUri += dbSuffix; }
			config.setJdbcUrl(jdbcUri); // jdbc url specific to your database, eg jdbc:mysql://127.0.0.1/yourdb
			LOGGER.forceInfo(CLASS_NAME, "Creating new JDBC Connection "+jdbcUri);
			config.setUsername(userName); 
			config.setPassword(password);
			// One partition holding one to five connections for each credential pair.
			config.setMinConnectionsPerPartition(1);
			config.setMaxConnectionsPerPartition(5);
			config.setPartitionCount(1);
			pool = new BoneCP(config); // setup the connection pool
			// The pool is stored only after it has been built, so a failing BoneCP constructor
			// leaves no entry and the next call tries again.
			_connectionPools.put(credentials, pool);
			
		}
		return pool;
	}
}

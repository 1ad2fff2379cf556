package com.zenlafen.service.datastore.api.cloudant;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One instance per database name is kept in a static cache; collections are held in memory and
 * their names are persisted in a status record inside the "__status" collection, so adding or
 * removing a collection rewrites that record.
 */
public class CLDatabase implements IDatabase
{
	private static final String CLASS_NAME = CLDatabase.class.getName();
	/**
	 * Holds the singleton instances of this class, one instance per database.
	 */
	private static Map<String, CLDatabase> instances = new HashMap<String, CLDatabase>();
	
	/**
	 * Get an instance of this class for the specified settings. If one doesn't
	 * exist already, one is created. Otherwise, the existing instance is returned.
	 * 
	 */
	static synchronized CLDatabase getInstance(CLConnector connector, String databaseName) 
		throws ServiceException
	{
		// first look up the instance in the cache
		CLDatabase db = instances.get(databaseName);
		
		// if we haven't been passed a previous instance, create it
		if (db == null)
		{
			// The cache is keyed by the name exactly as passed, not the canonical form, so two
			// spellings differing only in case get separate instances.
			db = new CLDatabase(connector, databaseName);
			// add to static map
			instances.put(databaseName, db);
		}
		
		// return the previously cached instance (or the newly created one)
		return db;
	}
	
	private CLConnector connector;
	private String domain;
	private String context;
	private String databaseName;  // the canonical / normalized db name
	
	/**
	 * collections that we've loaded so far
	 */
	private Map<String, CLCollection> collections = new TreeMap<String, CLCollection>();
	private IDatabaseStatus status = IDatabaseStatus.OK;
	
	private CLDatabase(CLConnector connector, String databaseName) throws ServiceException
	{
		LOGGER.forceInfo(CLASS_NAME, "Constructed connector " + connector + " databaseName " + databaseName);
		this.connector = connector;
		
		// will vary case
		String[] parts = databaseName.split("\\.");
		
		// A name with no dot is taken as a context in the "system" domain; "acme.orders" gives
		// domain "acme" and context "orders"; three or more parts are rejected.
		if (parts.length == 1)
		{
			/*
			 * for non-fully-qualified databasenames, assume "system" as the domain
			 * NOTE: we should probably throw exception here instead
			 */
			this.domain = "system";
			this.context = parts[0];
		}
		else if (parts.length == 2)
		{
			this.domain = parts[0];
			this.context = parts[1];			
		}
		else
		{
			throw new ServiceException("Illegal databaseName " + databaseName);
		}
		
		// get canonical form of database name
		this.databaseName = connector.getCanonicalDatabaseName(databaseName);

		// Runs last because the collections need the connector and canonical database name already
		// set.
		loadCollections();
	}
	
	private synchronized void loadCollections() throws ServiceException
	{		
		List<String> cNames = loadCollectionNames(); 
		
		for (String cName : cNames)
		{
			// The map key is the lower-cased name while the collection itself gets the normalized
			// name, so "_Foo" is stored under "_foo" but built as "xfoo".
			CLCollection c = new CLCollection(this, normalizeCollectionName(cName)); 
			collections.put(cName.toLowerCase(), c);
		}
	}
	
	private synchronized List<String> loadCollectionNames() throws ServiceException
	{
		// The status collection is registered before its record is read, so a first-time save
		// lists "__status" among the collection names.
		CLCollection statusCollection = new CLCollection(this, normalizeCollectionName("__status"));
		
		collections.put("__status".toLowerCase(), statusCollection);
		
		Object statusRecord = statusCollection.find("db_COLLECTIONS");
		
		// No record means a new database; the names loaded so far (only "__status" at this point)
		// are written out and returned.
		if (statusRecord == null)
		{
			// create it
			return saveCollectionNames(statusCollection);
		}
		else 
		{
			// The stored record is assumed to be a map whose "names" entry is a list of strings.
			return (List<String>)((Map)statusRecord).get("names");
		}
	}
	
	/**
	 * Saves collection names in Status Record
	 */
	private List<String> saveCollectionNames(CLCollection statusCollection) throws ServiceException
	{
		List<String> loadedCollectionNames = getLoadedCollectionNames();
		Map<String, Object> map = new HashMap<String, Object>();		
		map.put("names", loadedCollectionNames);
		statusCollection.merge("db_COLLECTIONS", map, map.getClass());
		return loadedCollectionNames;
	}
	
	/**
	 * Returns a copy so callers can iterate while the map changes; names come out in sorted order
	 * because the map is a TreeMap.
	 */
	public synchronized List<String> getLoadedCollectionNames() 
	{
		return new ArrayList<String>(collections.keySet());
	}
	
	public String getBlobUri() 
	{
		return connector.getBlobUri();
	}
	
	public String getBlobStore() 
	{
		return connector.getBlobStore();
	}

	public String getBlobCredentials() 
	{
		return connector.getBlobCredentials();
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	public String getContext()
	{
		return context;
	}

	public String getPermission()
	{
		return connector.getPermission();
	}
	
	public CLConnector getConnector()
	{
		return connector;
	}
	
	@Override
	public boolean isReadOnly() throws ServiceException
	{
		// Read-only whenever status is not OK or the permission is anything other than "rw",
		// compared ignoring case.
		return getStatus() != IDatabaseStatus.OK || !getPermission().equalsIgnoreCase("rw");
	}
	
	@Override
	public IDatabaseStatus getStatus() throws ServiceException
	{
		return status;
	}
	
	@Override
	public void setStatus(IDatabaseStatus status) throws ServiceException
	{
		this.status = status;
	}
	
	@Override
	public String getDatabaseName()
	{
		return databaseName;
	}
	
	@Override
	public void cloneFrom(IDatabase database) throws ServiceException
	{
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public synchronized CLCollection createCollection(String collectionName) throws ServiceException
	{
		if (!getPermission().equalsIgnoreCase("rw"))
		{
			throw new ServiceException("Cannot create collection - permission denied");
		}
		// Lookup is case-insensitive, so asking for "Orders" after "orders" returns the existing
		// collection without rewriting the status record.
		CLCollection c = findCollection(collectionName);
		if(c == null) 
		{
			c = new CLCollection(this, normalizeCollectionName(collectionName));
			collections.put(collectionName.toLowerCase(), c);
			// re-save...
			saveCollectionNames(collections.get("__status".toLowerCase()));	
		}
		return c;
	}

	@Override
	public synchronized CLCollection findCollection(String collectionName) throws ServiceException
	{
		// lookup in memory cache
		return collections.get(collectionName.toLowerCase());
	}
	
	/**
	 * Lower-cases the name and replaces a leading underscore with "x", e.g. "__status" becomes
	 * "x_status"; only the first character is changed.
	 */
	private String normalizeCollectionName(String collectionName)
	{
		collectionName = collectionName.toLowerCase();
		if (collectionName.startsWith("_"))
		{
			collectionName = 'x' + collectionName.substring(1);
		}
		
		return collectionName;
	}

	@Override
	public synchronized boolean removeCollection(String collectionName) throws ServiceException
	{
		if (!getPermission().equalsIgnoreCase("rw"))
		{
			throw new ServiceException("Cannot remove collection - permission denied");
		}
		
		CLCollection collection = findCollection(collectionName);
		if (collection == null) 
		{
			LOGGER.forceWarn(CLASS_NAME, "removeCollection: couldn't find collection " + collectionName + " to remove");
			return false;
		}
		
		// TODO - need to batch delete the objects in this collection
		IKeyValueCursor keyValueCursor = collection.dumpCollection();
		// Each object is deleted one at a time before the collection is dropped from the map, so a
		// failure partway leaves the collection registered with some objects gone.
		while(keyValueCursor.hasNext())
		{
			KeyValueObject next = keyValueCursor.next();
			LOGGER.forceInfo(CLASS_NAME, "removeCollection(" + collectionName + ") - removing obj with key [" + next.getKey() + "]");
			collection.remove(next.getKey());
		}
		
		// The status record is rewritten only after the in-memory entry is removed so the saved
		// names no longer include it.
		collections.remove(collectionName.toLowerCase());
		
		// re-save...
		saveCollectionNames(collections.get("__status".toLowerCase()));
		
		return true;
	}

	@Override
	public synchronized boolean indexCollection(String collectionName)
	{
		// TODO by default we should create indices on all CloudantDatabase collections. 
		// This method might just be meaningless for Cloudant
		return true;
	}

	@Override
	public synchronized List<ICollection> scan() throws ServiceException
	{
		return new ArrayList<ICollection>(collections.values());
	}

	@Override
	public boolean supportsSQL()
	{
		// cloudant does not support SQL
		return false;
	}
	
	@Override
	public Connection getConnection(String userName, String password) throws SQLException
	{
		// TODO may make sense if we figured out a way to implement this someday 
		// using the REST API over HTTP
		throw new RuntimeException("Not Implemented");
	}
}

package com.zenlafen.service.datastore.api.elasticSearch;

import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.interfaces.IDriver;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.DateUtil;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;

import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.indices.IndexAlreadyExistsException;
import org.elasticsearch.indices.IndexMissingException;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESConnector implements IConnector
{
	private static final String CLASS_NAME = ESConnector.class.getName();

	/**
	 * Maps the "<field>_ffesgl" points that ESCollection injects as geo_point in every type of a
	 * new index, so geo predicates can filter on them.
	 */
	private static final String GEO_MAPPING = "{\"_default_\":{\"dynamic_templates\":[{\"ffesgl\":{\"match\":\"*_ffesgl\",\"mapping\":{\"type\":\"geo_point\"}}}]}}";
	
	/**
	 * Public mutable switch; nothing shown here reads it.
	 */
	public static boolean DO_SLOW_DELETE = false;

	/**
	 * Time that ES should keep a scroll response active for
	 */
	public static TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(1);
	
	/**
	 * The configuration of this connector
	 */
	private ConnectorConfiguration configuration = null;
	
	/**
	 * The ES client
	 */
	private Client client = null;
	
	/**
	 * Sorted Collection of the IDatabase instances for this connector
	 */
	private TreeMap<String, ESDatabase> databases = new TreeMap<String, ESDatabase>();
	
	/**
	 * Static ES client for unit testing, kept for re-use.
	 */
	private static Client testClient;
	
	/**
	 * When running in desktop persistence, use one of these, too.
	 */
	private static Client desktopClient;
	
	/**
	 * Gets the ES client
	 */
	public Client getClient()
	{
		return client;
	}
	
	// ----------------------------------------------------------
	// Methods retrieving values from configuration
	// ----------------------------------------------------------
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
		// A missing permission setting counts as read-write.
		return configuration.getPermission() != null ? configuration.getPermission() : "rw";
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
	
	// ----------------------------------------------------
	// Methods specified by IConnector
	// ----------------------------------------------------
	/**
	 * Initialize connection (i.e. Creates the ES Client)
	 * 
	 * Based upon config params, it selects one of the following methods
	 * to create the client:
	 * 1. ES TransportClient used for clusters
	 * 2. Desktop Apps:  ES Desktop Client used by desktop SDKs
	 * 3. ES Unit Testing Client
	 */
	@Override
	public synchronized void initialize(IDataStoreService dataStoreService, Object config)
	{
		this.configuration = (ConnectorConfiguration)config;
		
		if (configuration.getBlobStore() == null || configuration.getBlobUri() == null)
		{
			throw new IllegalArgumentException("Must set blobStore and blobUri in config.properties");
		}
		
		ConnectorConfiguration.ServiceAddress[] serviceAddresses = ((ConnectorConfiguration)config).getServiceAddresses();
		
		// No service addresses selects an embedded local node for unit tests; the client is
		// static, so every connector in the JVM shares it after the first.
		if (serviceAddresses == null || serviceAddresses.length == 0) 
		{
			if (testClient == null)
			{
				/*
				 * This is the ES Unit Testing Client
				 */
				LOGGER.forceInfo(CLASS_NAME, "initialize() : =======================================");
				LOGGER.forceInfo(CLASS_NAME, "initialize() : === Creating ES client for UNIT TESTING");
				
				Settings settings = ImmutableSettings.settingsBuilder()
						.put("http.enabled", false)
						.put("path.logs", "unitTestData/elasticsearch/logs")
						.put("path.data", "unitTestData/elasticsearch/data")
						.put("gateway.type", "none")
						.put("index.number_of_shards", 1)
						.put("index.number_of_replicas", 0)
						.put("action.auto_create_index", 0)
						.build();
				
				// Index auto-creation is turned off, so indices must be made explicitly through
				// createDatabase.
				testClient = this.client = NodeBuilder.nodeBuilder()
			            .local(true)
			            .settings(settings)
			            .node()
			            .client();
			}
			else
			{
				LOGGER.forceInfo(CLASS_NAME, "initialize() : === Re-using ES client for UNIT TESTING");
				this.client = testClient;
			}
		}
		else if (serviceAddresses.length == 1 && "local".equalsIgnoreCase(serviceAddresses[0].getHost()))
		{
			/*
			 * The ES Desktop Client used by Desktop SDKs
			 */
			if (desktopClient == null)
			{
				LOGGER.forceInfo(CLASS_NAME, "initialize() : =======================================");
				LOGGER.forceInfo(CLASS_NAME, "initialize() : === Creating ES client for desktop persistence");
				
				Settings settings = ImmutableSettings.settingsBuilder()
						.put("index.number_of_shards", 1)
						.put("index.number_of_replicas", 0)
						.put("action.auto_create_index", 0)
					    .build();
			
				final Node node = NodeBuilder.nodeBuilder()
						.settings(settings)
						.node();
				
				desktopClient = this.client = node.client();
				
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						// ensure everything is flushed down to disk 
						// (may not be strictly necessary)
						ESConnector.this.client.admin().indices().prepareFlush().execute().actionGet();
						ESConnector.this.client.close();
						node.close();
		        }
		    });
			}
			else
			{
				LOGGER.forceInfo(CLASS_NAME, "initialize() : === Re-using ES client for desktop persistence");
				this.client = desktopClient;
			}
		}
		else
		{
			/*
			 * This is the ES Cluster client for production clusters
			 */
			LOGGER.forceInfo(CLASS_NAME, "initialize() : =======================================");
			LOGGER.forceInfo(CLASS_NAME, "initialize() : === Creating ES cluster client for cluster " + configuration.getClusterName());
			
			Settings settings = ImmutableSettings.settingsBuilder().put("cluster.name", configuration.getClusterName()).build();
			this.client = new TransportClient(settings);
			for(ConnectorConfiguration.ServiceAddress serviceAddress : serviceAddresses)
			{
				LOGGER.forceInfo(CLASS_NAME, "initialize() : === Adding cluster host [" + serviceAddress.getHost() + "] port [" + serviceAddress.getPort() + "]");
				((TransportClient)this.client).addTransportAddress(new InetSocketTransportAddress(serviceAddress.getHost(), serviceAddress.getPort()));
			}

		} // End of Cluster client
		
		// ----------------------------------
		// Now do common stuff for all clients
		// ----------------------------------
		LOGGER.forceInfo(CLASS_NAME, "initialize() : === Waiting for green status");
		// Blocks until the cluster is green or one day (86,400,000 ms) passes; initialize does not
		// return before then.
		ClusterHealthResponse healthResponse = this.client.admin().cluster().prepareHealth()
	            .setWaitForGreenStatus()
	            .setTimeout(new TimeValue(86400000)) // wait up to one day for the cluster to stabilize 
	            .execute().actionGet();
		
		LOGGER.forceInfo(CLASS_NAME, "Cluster health: " + healthResponse.toString());
		
		// now refresh everything !
		LOGGER.forceInfo(CLASS_NAME, "initialize() : === Refreshing indices");
		// Refreshes all indices so data already on disk is searchable before the first query.
		this.client.admin().indices().prepareRefresh().execute().actionGet();
		
		LOGGER.forceInfo(CLASS_NAME, "initialize() : =======================================");
		
		return;
	}
	
	/**
	 * Creates database (i.e. creates a new index)
	 */
	@Override
	public ESDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException
	{
		if (!getPermission().equalsIgnoreCase("rw"))
		{
			throw new ServiceException("Cannot create database - permission denied");
		}
		
		// DB names must be lower case
		String lowerCaseDatabaseName = databaseName.toLowerCase();
		
		// see if we already know about it...
		ESDatabase db = findDatabase(lowerCaseDatabaseName, userName, password);
		
		if (db != null)
			return db;
		
		// create a new index of this name
		
		LOGGER.forceInfo(CLASS_NAME, "Creating index " + lowerCaseDatabaseName);

		// Runs outside the lock, so two concurrent callers for the same new name can both try to
		// create the index; the one that finds it made by the other returns that database.
		CreateIndexResponse createIndexResponse;
		try {
			createIndexResponse = client.admin().indices().prepareCreate(lowerCaseDatabaseName).addMapping("_default_", GEO_MAPPING).execute().actionGet();
		} catch (IndexAlreadyExistsException e) {
			return findDatabase(lowerCaseDatabaseName, userName, password);
		}
		
		if (!createIndexResponse.isAcknowledged())
		{
			throw new RuntimeException("ESConnector: Failed to create index " + lowerCaseDatabaseName + " for database " + databaseName);
		}
		
		LOGGER.forceInfo(CLASS_NAME, "Created new index " + lowerCaseDatabaseName + " : waiting for green status");
		
		// wait to see that it goes green
		ClusterHealthResponse healthResponse = client.admin().cluster().prepareHealth(lowerCaseDatabaseName)
	            .setWaitForGreenStatus()
	            .setTimeout(new TimeValue(30000)) // .. wait up to 30 seconds for the cluster to stabilize 
	            .execute().actionGet();
		
		LOGGER.forceInfo(CLASS_NAME, "Post-creation, health status for " + lowerCaseDatabaseName + " is : " + healthResponse.toString());
		
		synchronized(this)
		{
			// The instance is built from the original-case name but cached under the lower-case
			// key.
			db = ESDatabase.getInstance(this, databaseName, userName, password);
			db.setStatus(IDatabaseStatus.OK);
			
			databases.put(lowerCaseDatabaseName, db);
		}
		
		// let caller know about it !
		return db;
	}

	/**
	 * Find database (i.e. looks for an existing index)
	 */
	@Override
	public ESDatabase findDatabase(String databaseName, String userName, String password) throws ServiceException
	{
		// DB names must be lower case for now...
		String lowerCaseDatabaseName = databaseName.toLowerCase();
		
		// see if we already know about the database...
		synchronized(this)
		{
			ESDatabase db = databases.get(lowerCaseDatabaseName);
			
			if (db != null) 
			{
				LOGGER.trace(CLASS_NAME, "Found index " + lowerCaseDatabaseName + " in memory");
				return db;
			}
		}
		
		// consult cluster directly for an index of this name
		
		ListenableActionFuture<IndicesExistsResponse> listenableActionFuture = client.admin().indices().prepareExists(lowerCaseDatabaseName).execute();
		IndicesExistsResponse existsResponse = listenableActionFuture.actionGet();
		if (existsResponse.isExists())
		{
			synchronized(this)
			{
				LOGGER.forceInfo(CLASS_NAME, "Found index " + lowerCaseDatabaseName + " in cluster");
				
				ESDatabase db = ESDatabase.getInstance(this, databaseName, userName, password);
				databases.put(lowerCaseDatabaseName, db);
				return db;
			}
		}
			
		return null;
	}

	/**
	 * Closes the connection to the ES cluster
	 */
	@Override
	public void close()
	{
		client.close();
	}

	/**
	 * Not implemented for this connector
	 */
	public IDriver getDriver()
	{
		throw new RuntimeException("Not Implemented");
	}

	/**
	 * Removes database(i.e. deletes the index)
	 */
	@Override
	public boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException
	{
		if (!getPermission().equalsIgnoreCase("rw"))
		{
			throw new ServiceException("Cannot remove database - permission denied");
		}
		
		// deal with case sensitivity issues...
		String lowerCaseDatabaseName = databaseName.toLowerCase();
		try
		{
			DeleteIndexResponse deleteIndexResponse = client.admin().indices().prepareDelete(lowerCaseDatabaseName).execute().actionGet();
			
			LOGGER.forceWarn(CLASS_NAME, "Requested removal of index " + databaseName + " : response acknowledgement was : " + deleteIndexResponse.isAcknowledged());
		}
		catch(IndexMissingException e)
		{
			// TODO should simulate CouchDb behavior here (i.e. return false perhaps?)
		}
		
		synchronized(this)
		{
			databases.remove(lowerCaseDatabaseName);
		}
		
		return true;
	}
	
	/*
	 * ---------------------------------------------------
	 * Query Methods
	 * --------------------------------------------------
	 */
	
	public void waitForIndexingOnAllIndices()
	{
		LOGGER.forceInfo(CLASS_NAME, "Refreshing all indices - starting");
		RefreshResponse rr = getClient().admin().indices().prepareRefresh().execute().actionGet();
		LOGGER.forceInfo(CLASS_NAME, "Refreshing all indices - complete : total:" + rr.getTotalShards() +
				", success:" + rr.getSuccessfulShards() +
				", fail:" + rr.getFailedShards());
	}
	
	/**
	 * query all indices for a given type
	 */
	public IKeyValueCursor queryAllIndices(IQuery query, String type)
	{
		if (query == null)
			throw new IllegalArgumentException("query may not be null");
		
		SearchRequestBuilder searchRequestBuilder = getClient().prepareSearch()
				.setTypes(type);
		
		// the query is applied as a post filter
		searchRequestBuilder.setPostFilter(ESCollection.getFilter(query));
		
		// and now if this a count query we can run it quickly
		if (query.isCountOnly())
		{
			// COUNT search returns only the total; the cursor is null, so callers must read the
			// count from the query.
			searchRequestBuilder.setSearchType(SearchType.COUNT);
			
			if (LOGGER.isTrace())
				LOGGER.trace(CLASS_NAME, "Running count-only query " + searchRequestBuilder.toString() + " on all indices, collection: " + type);
			
			SearchResponse queryResponse = searchRequestBuilder.execute().actionGet();
			
			query.setResultCount(queryResponse.getHits().getTotalHits());
			
			// ignore iterator IF countOnly
			return null;
		}
		
		// After that, we care about sorted vs. non-sorted

		// sort it if requested (by default other than the first time run, a scroll query 
		// return results in an un-defined order)...
		List<IQuery.SortParam> sortParams = query.getSortParams();
		
		if (sortParams != null && sortParams.size() > 0)
		{
			for(IQuery.SortParam sortParam : sortParams)
			{
				String field = sortParam.getField();
				
				// Documents missing the sort field, or indices without it mapped, are not
				// rejected; ignoreUnmapped lets the sort run across every index.
				FieldSortBuilder sortBuilder = new FieldSortBuilder(field)
		        .order(sortParam.isAscending() ? SortOrder.ASC : SortOrder.DESC)
		        .missing(null)
		        .ignoreUnmapped(true);
				
	            searchRequestBuilder.addSort(sortBuilder);
	        }
			
			// and this will ensure that we get proper / complete sorting in the right order across shards (but at a cost)
	       	searchRequestBuilder.setSearchType(SearchType.DFS_QUERY_THEN_FETCH);

			if (LOGGER.isTrace())
				LOGGER.trace(CLASS_NAME, "Running sorted query " + searchRequestBuilder.toString() + " on all indices, collection: " + type);
			
			return new ESResponseCursor(type, searchRequestBuilder, getClient(), query.getSize(), query.getFrom());
		}
		else // non-sorted case
		{
			// for non-sorted, use SCAN
			searchRequestBuilder.setSearchType(SearchType.SCAN)
				.setScroll(SCROLL_KEEP_ALIVE)
				.setSize(200);
			
			if (LOGGER.isTrace())
				LOGGER.trace(CLASS_NAME, "Running un-sorted query " + searchRequestBuilder.toString());
			
			SearchResponse queryResponse = searchRequestBuilder.execute().actionGet();
			
			return new ESScrollKeyValueCursor(type, getClient(), queryResponse);
		}
     }
	
	/*
	 * ------------------------------------------------------------
	 * Logging support
	 * ------------------------------------------------------------
	 */
	// the current database that we're using for logging
	private ESDatabase logDatabase = null;
	
	// the naming suffix for the database that we're logging to now
	// we use this to detect when we should roll over to a new database
	private String logDatabase_suffix = "";
	
	private enum LogLevel {TRACE,INFO,WARN,ERROR}
	
	/**
	 * Gets the current time-based logdatabase 
	 * (i.e. use suffix name to coordinate w/ time if needed)
	 */
	public synchronized ESDatabase getLogDatabase(String logLevel) throws ServiceException
	{
		Calendar now = DateUtil.now();
		LogLevel level;
		
		// TODO we might want a default (if we want to be forgiving)
		try
		{
			// The level must match an enum name exactly in upper case, e.g. "WARN"; anything else,
			// including null, fails here.
			level = LogLevel.valueOf(logLevel);
		}
		catch (Exception e)
		{
			throw new ServiceException("Unknown LogLevel: " + logLevel);
		}
		
		// the suffix derives from a composite of logLevel and 
		// current time buckets
		// (TRACE, INFO, WARN, ERROR)
		String currentSuffix;
		// Each level rolls over on its own period: TRACE hourly, INFO every twelve hours, WARN
		// weekly, ERROR monthly. For example TRACE at 09:00 on day 45 of 2014 gives
		// "TRACE_2014_day_45_09".
		switch(level)
		{
		case TRACE:
			// hours for trace
			
			int hour = now.get(Calendar.HOUR_OF_DAY);
			String hourBucket = ((hour < 10) ? "0" : "")  + hour;

			currentSuffix = (logLevel + "_" + now.get(Calendar.YEAR) + "_day_" + now.get(Calendar.DAY_OF_YEAR) + "_" + hourBucket);
			break;
			
		case INFO:
			// half-days for info
			
			int halfDayHour = now.get(Calendar.HOUR_OF_DAY);
			String halfDayBucket;
			if (halfDayHour < 12)
				halfDayBucket = "00";
			else
				halfDayBucket = "12";

			currentSuffix = (logLevel + "_" + now.get(Calendar.YEAR) + "_day_" + now.get(Calendar.DAY_OF_YEAR) + "_" + halfDayBucket);
			break;
			
		case WARN:
			// weeks for warn, with the year the week belongs to
			
			int week = now.get(Calendar.WEEK_OF_YEAR);
			String weekBucket = ((week < 10) ? "0" : "")  + week;

			currentSuffix = (logLevel + "_" + now.getWeekYear() + "_week_" + weekBucket);
			break;
			
		case ERROR:
			// months for error
			
			int month = now.get(Calendar.MONTH) + 1; // the +1 is because jan = 0
			// Calendar months are zero-based, so March gives 2 plus 1, padded to "03".
			String monthBucket = ((month < 10) ? "0" : "")  + month;

			currentSuffix = (logLevel + "_" + now.get(Calendar.YEAR) + "_month_" + monthBucket);
			break;
			
		default:
			throw new ServiceException("Unknown LogLevel " + logLevel);
		}
			
		// re-init ?
		if (logDatabase == null || !logDatabase_suffix.equals(currentSuffix))
		{
			logDatabase = this.createDatabase("noserver_app_log." + currentSuffix, "ignored", "ignored");
			logDatabase_suffix = currentSuffix;
		}
		
		return logDatabase;
	}
}

package com.zenlafen.service.datastore.api.elasticSearch;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IPredicate;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IQueryType;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.BlobSaver;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.geo.GeoDistance;
import org.elasticsearch.index.IndexException;
import org.elasticsearch.index.IndexShardMissingException;
import org.elasticsearch.index.query.AndFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.OrFilterBuilder;
import org.elasticsearch.indices.IndexMissingException;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESCollection implements ICollection {
    public static final String CLASS_NAME = ESCollection.class.getName();
    public static final String KEY_GUID = "guid";
    public static final String KEY_COLLECTION_NAME = "ffRL";
    public static final String KEY_CLAZZ	 = "clazz";
    public static final String KEY_CLAZZ_VERSION = "clazzVersion";
    public static final String ES_GEO_SUFFIX = "_ffesgl"; // ES_GeoLocation

    private ESDatabase database;
    private String     collectionName;
    private ICollectionType collectionType = ICollectionType.Vanilla;

    /**
     * Collection names are lower-cased before use. This matches ES type and _id handling, so
     * "Shop" and "shop" are the same collection.
     */
    public ESCollection(ESDatabase database, String collectionName) {
        if (LOGGER.isTrace()) {
            LOGGER.trace(CLASS_NAME, "Constructor: database " + database + " collectionName " + collectionName);
        }
        // Reassigns the parameter, so the field and the underscore check both see the lower-cased
        // name.
        collectionName = collectionName.toLowerCase();
        this.database       = database;
        this.collectionName = collectionName;
        // Checked after lower-casing. A leading "_" is refused, and NoServer saves rewrite "_" to
        // "x" so those names still map to a valid collection.
        if (collectionName.startsWith("_")) {
            throw new IllegalArgumentException("Collection name may not start with an underscore _");
        }
    }


    @Override
    public boolean isAvailable() throws ServiceException {
        // True only while the database status is OK. Any of the missing-index, missing-shard or
        // no-node errors caught in this class clears it.
        return (database.getStatus() == IDatabaseStatus.OK);
    }

    @Override
    public IObjectCursor find() throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            SearchResponse scrollResponse = privateGetAll(null, null);
            return new ESScrollObjectCursor(database.getClient(), scrollResponse);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            // IndexMissingException here means the whole database index is absent. The database is
            // marked UNAVAILABLE, which makes isAvailable and isQueryCapable return false for
            // every collection of it.
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            // A lost cluster connection also marks the database UNAVAILABLE. The cause is wrapped
            // in ESUnavailableException so callers can tell it apart from other failures.
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            // Other ES failures are wrapped without changing database status.
            throw new ServiceException(e);

        }
    }

    @Override
    public IObjectCursor find(String stem, boolean startsWith) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            // Only prefix matching is supported. A false flag is always rejected.
            if (startsWith == false) {
                throw new IllegalArgumentException("find(String, false) Not Implemented");
            }
            // An empty stem is rejected; find() covers the whole-collection case.
            if (stem == null || stem.length() == 0) {
                throw new IllegalArgumentException("find(String, boolean) - stem must have length > 0");
            }
            SearchResponse scrollResponse = privateGetAll(stem,null);
            return new ESScrollObjectCursor(database.getClient(), scrollResponse);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    @Override
    public IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            if (startsWith == false) {
                throw new IllegalArgumentException("findKV(String, false) Not Implemented");
            }
            if (stem == null || stem.length() == 0) {
                throw new IllegalArgumentException("findKV(String, boolean) - stem must have length > 0");
            }
            SearchResponse scrollResponse = privateGetAll(stem, query);
            return new ESScrollKeyValueCursor(collectionName, database.getClient(), scrollResponse);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    @Override
    public IObjectCursor contains(String stem) throws ServiceException {
        // Always throws.
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public Object find(final String id) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            // getResponse.getSource() is null for a missing document, and removeInjectedFields
            // then returns null. A missing id therefore gives null, not an exception.
            GetResponse getResponse = this.doGet(id);

            // Trace output is limited to collections whose name contains "config".
            if (collectionName.toLowerCase().contains("config")) {
                if (LOGGER.isTrace()) {
                    LOGGER.trace(CLASS_NAME, "find(" + id + ") in collection " + collectionName + " - found == " + getResponse.isExists());
                }
            }
            return removeInjectedFields(getResponse.getSource());
        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(), e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Looks up several ids with a single query, where a document matches if its guid equals any of
     * them. It therefore relies on the "guid" field in the document, not on the ES _id.
     */
    @Override
    public IKeyValueCursor find(Set<String> ids) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            // An empty set is rejected because it would produce an "or" with no children.
            if (ids == null || ids.size() == 0) {
                throw new IllegalArgumentException("ids may not be null or empty");
            }
            List<IQuery> iQueries = new ArrayList<IQuery>();
            for (String id: ids) {
                iQueries.add(new IQuery(new IPredicate(IQueryType.eq, "guid",id,null)));
            }
            // A document matches if its guid equals any of the requested ids
            IQuery query = new IQuery(IQueryType.or, iQueries);
            return query(query);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Reads one document by "<collectionName>/<id>". Vanilla looks under its own type. NoServer
     * passes a null type, so the GET covers every type in the database index. The response is
     * returned even when the document does not exist; callers check isExists.
     */
    private GetResponse doGet(String id) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            GetResponse getResponse = null;

            // For VANILLA collections, we do a normal GET from the collection we're interested in.
            // For NoServer collections, we don't know what the collection (or type in ES terms) of the object is
            // so we do a GET without a type across our whole database.
            //
            switch (getCollectionType()) {
                case Vanilla:
                    getResponse = database.getClient().prepareGet(database.getDatabaseName(), collectionName, getId(id)).execute().actionGet();
                    break;
                case NoServer:
                    getResponse = database.getClient().prepareGet(database.getDatabaseName(), null, getId(id)).execute().actionGet();
                    break;
                default:
                    throw new IllegalStateException("Un-handled collection type " + getCollectionType());
            }
            return getResponse;

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    @Override
    public IIdCursor index() throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            SearchResponse scrollResponse = privateGetAll(null, null);
            return new ESScrollIdCursor(collectionName, database.getClient(), scrollResponse);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    @Override
    public IIdCursor index(String stem, boolean startsWith) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            if (startsWith == false) {
                throw new IllegalArgumentException("index(String, false) Not Implemented");
            }
            if (stem == null || stem.length() == 0) {
                throw new IllegalArgumentException("index(String, boolean) - stem must have length > 0");
            }
            SearchResponse scrollResponse = privateGetAll(stem, null);
            return new ESScrollIdCursor(collectionName, database.getClient(), scrollResponse);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Opens a scan/scroll search over the collection, optionally narrowed to ids starting with a
     * stem and by a query. Indexing is awaited first so recent writes appear. Hits come 200 per
     * scroll page in no guaranteed order.
     */
    private SearchResponse privateGetAll(String stem, IQuery query) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            this.waitForIndexing();

            // For VANILLA collections, we just use ES normally and build a query on MATCHING DOCUMENT "_id" fields LIKE 'Shop/ABC*"
            // where Shop is the name of our collection (= DOCUMENT TYPE)
            //
            // For NoServer collections, we don't know what the collection (or type in ES terms) of the objects are
            // so we do a query on our whole database building a POST-FILTER query on the "_id"
            // field for documents of all types that start '<collectionName>'

            SearchResponse scrollResponse = null;
            SearchRequestBuilder searchRequestBuilder = null;
            AndFilterBuilder filter = FilterBuilders.andFilter();
            switch (collectionType) {
                case Vanilla:
                    searchRequestBuilder = database.getClient().prepareSearch(database.getDatabaseName())
                        .setSearchType(SearchType.SCAN)
                        .setScroll(ESConnector.SCROLL_KEEP_ALIVE)
                        .setTypes(collectionName);
                    // With a stem "AB" the prefix is "shop/AB". With a null stem it is "shop/", so
                    // all documents of the collection match.
                    filter.add(FilterBuilders.prefixFilter("_id",getId(stem)));
                    if (query != null) {
                        filter.add(getFilter(query));
                    }

                    searchRequestBuilder.setPostFilter(filter)
                            // Maximum number of hits to be returned per scroll - the ordering across scroll pages is NEVER guaranteed
                            .setSize(200);
                    scrollResponse = searchRequestBuilder.execute().actionGet();
                    break;
                case NoServer:
                    // No setTypes here. NoServer documents are typed by class, so collection
                    // membership rests only on the "_id" prefix.
                    searchRequestBuilder = database.getClient().prepareSearch(database.getDatabaseName())
                        .setSearchType(SearchType.SCAN)
                        .setScroll(ESConnector.SCROLL_KEEP_ALIVE);
                    filter.add(FilterBuilders.prefixFilter("_id",getId(stem)));
                    if (query != null) {
                        filter.add(getFilter(query));
                    }

                    searchRequestBuilder.setPostFilter(filter)
                            // Maximum number of hits to be returned per scroll - the ordering across scroll pages is NEVER guaranteed
                            .setSize(200);
                    scrollResponse = searchRequestBuilder.execute().actionGet();
                    break;
                default:
                    throw new IllegalStateException("Unexpected collection type " + collectionType);
            }
            return scrollResponse;

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Reports existence only. It goes through doGet, so for NoServer it checks every type.
     */
    @Override
    public boolean index(String id) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            GetResponse getResponse = doGet(id);
            return (getResponse.isExists());

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Same versioned-name rule as save: "clazz_version", with version 1 when absent. Non-map
     * objects are rejected.
     */
    private String getClazz(Object o) {
        if (!(o instanceof Map)) { throw new IllegalArgumentException("ESCollection persistence only accepts MAPs"); }
        Map m = (Map)o;
        String clazz = (String)m.get(KEY_CLAZZ);
        Integer clazzVersion = (Integer)(m.get(KEY_CLAZZ_VERSION));
        if (clazzVersion == null) { clazzVersion = 1; }
        return clazz + "_" + clazzVersion;
    }

    @Override
    public Object merge(String id, Object object, Class<?> classInstance) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            if (!database.getPermission().equalsIgnoreCase("rw")) { throw new ServiceException("Cannot merge to collection - permission denied"); }
 
			// If we are saving a NoServer attribute of the Database, we must check to see if the ES 'type' has changed.
			// If so, we MUST delete the old record (with old ES 'type' prior to saving the new object - otherwise we'll
			// be left with duplicate objects
			//
			if (collectionType == ICollectionType.NoServer) {
            
				// doGet for NoServer searches all types in the database, so it finds the old
				// document whatever its type.
				GetResponse getResponse = doGet(id);
				if (getResponse.isExists()) {   // we are updating an existing object - check to see if old type is different to new
					// Both types are lower-cased, so a change in case alone does not trigger a
					// delete.
					String oldESType = getResponse.getType().toLowerCase();
					String newESType = this.getClazz(object).toLowerCase();
					if (oldESType.equalsIgnoreCase(newESType) == false) {
						LOGGER.forceInfo(CLASS_NAME, "ES type has changed from " + oldESType + " to " + newESType + " - removing old object before persisting new");
						// Deletes using the type and _id actually returned by the GET, not ones
						// rebuilt from the new object.
						database.getClient()
							.prepareDelete(database.getDatabaseName(), getResponse.getType(), getResponse.getId())
							.execute().actionGet();
							// The delete changes search results, so the next read must wait for
							// indexing.
							stale = true;
					}
				}
			}
            
			// OpType.INDEX creates or overwrites, which is what merge needs. persist uses CREATE
			// instead.
			return save(id, object, IndexRequest.OpType.INDEX, null);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Defaults to checking uniqueness before creating.
     */
    public Object persist(String id, Object object, Class<?> classInstance) throws ServiceException {
        return(persist(id, object, classInstance, true));
    }

    /**
     * Writes with OpType.CREATE, so ES itself refuses to overwrite an existing _id. With
     * checkUnique, an existing id is first reported as a ServiceException saying "duplicate key".
     */
    @Override
    public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            if (!database.getPermission().equalsIgnoreCase("rw")) { throw new ServiceException("Cannot persist to collection - permission denied"); }

            IndexRequest.OpType opType = IndexRequest.OpType.CREATE;

            if (checkUnique) {
                // Check for an existing document ourselves and throw a ServiceException on a duplicate key
                try {
                    if (index(id)) {
                        throw new ServiceException("Cannot create - duplicate key " + id);
                    }
                } catch (IndexException e) {
                    // Ignored - the save with OpType.CREATE below decides
                }
            }
            return save(id, object, opType);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Starts true so the first read after construction always waits for indexing. Every write,
     * delete and markStale sets it again.
     */
    private boolean stale = true;
    @Override
    public void markStale() {
        stale = true;
    }

    /**
     * Synchronized so concurrent readers of the same collection trigger at most one database-wide
     * wait per stale period. The flag is cleared only after the wait succeeds; if the wait throws,
     * the flag stays set and the next read waits again.
     */
    synchronized private void waitForIndexing() throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            if (stale) {
                if (LOGGER.isTrace()) {
                    LOGGER.trace(CLASS_NAME, "collection " + collectionName + " - waiting for indexing");
                }

                database.waitForIndexing();

                if (LOGGER.isTrace()) {
                    LOGGER.trace(CLASS_NAME, "collection " + collectionName + " - wait complete");
                }

                stale = false;
            }

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    Object save(String id, Object object, IndexRequest.OpType opType) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();
            return this.save(id, object, opType, null);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Queues a document on the database's bulk processor with no id, so ES generates one. The
     * "<collectionName>/" prefix is therefore not applied. It does not go through save, so no geo
     * fields are injected, no clazz checks are made and stale is not set.
     */
    public void bulkPersist(Map<String, Object> payload) {
        if (LOGGER.isTrace()) { LOGGER.trace(CLASS_NAME, "bulk persist to " + this.getCollectionName()); }
        database.getBulkProcessor().add(new IndexRequest(database.getDatabaseName(), this.getCollectionName()).source(payload));
    }

    /**
     * Central write path, and every other save overload ends here. The caller's map is changed in
     * place: geo fields are added, and for NoServer "guid" is filled in. Only the geo fields are
     * stripped again before the same map is returned. The ES document type depends on the
     * collection type: the collection name for Vanilla, and the lower-cased "clazz_version" for
     * NoServer. The stored _id is always "<collectionName>/<id>".
     */
    Object save(String id, Object object, IndexRequest.OpType opType, String clazzOverride) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            if (!(object instanceof Map)) { throw new IllegalArgumentException("ESCollection persistence only accepts MAPs"); }
            Map<String,Object> map = (Map<String,Object>)object;
            // Must run before the map is handed to prepareIndex so the injected "<key>_ffesgl" geo
            // points are indexed. They are removed from the returned map after the write.
            this.addGeoPointsForESMapping(map);

            // A clazzOverride replaces the map's clazz in the ES type, but the validation below
            // still checks the map's own clazz.
            String clazz = clazzOverride == null ? (String)map.get(KEY_CLAZZ) : clazzOverride;
            Integer clazzVersion = (Integer)(map.get(KEY_CLAZZ_VERSION));
            if (clazzVersion == null) { clazzVersion = 1; }
            // Builds the versioned class name, e.g. clazz "Person" with clazzVersion 2 gives
            // "Person_2". A missing version counts as 1, giving "Person_1". A null clazz becomes
            // "null_1".
            clazz += "_" +  clazzVersion;
            String ffRL     = (String)map.get(KEY_COLLECTION_NAME);

            // For VANILLA collections, we just use collectionName as our TYPE, for NoServer collections
            // we use the class name INCLUDING VERSION as our ES documents 'type'

            String esType = null;
            switch (collectionType) {
                case Vanilla:
                    // Vanilla collections own their ES type by name, so the map must carry neither
                    // clazz nor ffRL.
                    if (map.get(KEY_CLAZZ) != null || ffRL != null) {
                        throw new IllegalArgumentException("ESCollection.persist: For Vanilla collections, you may not supply values for '" + KEY_CLAZZ + "' or '" + KEY_COLLECTION_NAME + "'in supplied Map");
                    }
                    esType = collectionName;
                    break;
                case NoServer:
                    // NoServer documents are typed by class, so both clazz and ffRL are required.
                    // ffRL must name this collection.
                    if (map.get(KEY_CLAZZ) != null && ffRL != null) {
                        // Drops the first character of ffRL before comparing, e.g. "/Shop" becomes
                        // "shop" and matches collection "shop".
                        String shouldMatch = ffRL.substring(1).toLowerCase();
                        if (collectionName.equals(shouldMatch) == false) {
                            // Collections whose name begins with '_' are matched with an 'x' in place of the leading '_'
                            if (shouldMatch.charAt(0) == '_') {
                                // A name such as "/_Users" gives "_users", which is rewritten to
                                // "xusers". This is needed because the constructor rejects
                                // collection names starting with "_".
                                shouldMatch = 'x' + shouldMatch.substring(1);
                            }
                            if (collectionName.equals(shouldMatch) == false) {
                                throw new IllegalArgumentException("ESCollection.persist: map." + KEY_COLLECTION_NAME + " [" + ffRL + "] MUST match collectionName [" + collectionName + "]");
                            }
                        }
                    } else {
                        throw new IllegalArgumentException("ESCollection.persist: For NoServer collections, a value for '" + KEY_CLAZZ + "' and '" + KEY_COLLECTION_NAME + "'must be set in supplied Map");
                    }
                    // Lower-cased so it compares consistently with the type read back in merge,
                    // which is also lower-cased.
                    esType = clazz.toLowerCase();

                    // push into the map the guid of the originating object
                    if (map.get(KEY_GUID) == null) {
                        map.put(KEY_GUID, id);
                    }
                    break;
                default: throw new IllegalStateException("Unexpected collection type " + collectionType);
            }
            database.getClient().prepareIndex(database.getDatabaseName(), esType, getId(id))
                .setSource(map)
                .setOpType(opType)
                .execute().actionGet();

            // Any write makes the next read wait for indexing first, so the write is visible to
            // searches.
            stale = true;

            // Strip the injected geo fields before returning the object
            return removeInjectedFields((Map<String, Object>)object);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Builds the ES _id as "<collectionName>/<id>", e.g. "shop/ABC". A null id yields "shop/",
     * which prefix filters use to match every document of the collection.
     */
    private String getId(String id) {
        return(collectionName + "/" + (id == null ? "" : id));
    }

    @Override
    public boolean remove(String id) throws ServiceException {
        return(remove(id, null));
    }

    /**
     * For Vanilla the delete goes straight to the collection's type. For NoServer the document's
     * type must be known. If none is given, or when DO_SLOW_DELETE is set, a GET finds the type
     * first. Returns false when nothing was found to delete.
     */
    @Override
    public boolean remove(String id, String type) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            if (!database.getPermission().equalsIgnoreCase("rw")) { throw new ServiceException("Cannot remove from collection - permission denied"); }

            if (LOGGER.isTrace()) {
                LOGGER.trace(CLASS_NAME, "Removing " + id + " from " + getCollectionName());
            }

            switch (collectionType) {
                case Vanilla:
                    DeleteResponse response = database.getClient().prepareDelete(database.getDatabaseName(), collectionName, getId(id))
                        .execute()
                        .actionGet();
                    stale = true;
                    return(response.isFound());
                case NoServer:
                    if (type != null) {
                        if (LOGGER.isTrace()) {
                            LOGGER.trace(CLASS_NAME, "remove(id, type) called with non-null type " + type);
                        }
                    }
                    // Ignores a caller-supplied type so the type is always read from the stored
                    // document.
                    if (ESConnector.DO_SLOW_DELETE) {
                        type = null;
                    }
                    if (type == null) {
                        GetResponse getResponse = doGet(id);
                        // A missing document returns false without issuing a delete.
                        if (getResponse.isExists() == false) { return(false); }
                        type = getResponse.getType();
                    }
                    DeleteResponse delResponse = database.getClient().prepareDelete(database.getDatabaseName(), type, getId(id))
                        .execute()
                        .actionGet();
                    stale = true;
                    return(delResponse.isFound());
                default:
                    throw new IllegalStateException("Unexpected collection type " + collectionType);
            }

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public IKeyValueCursor dumpCollection() throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            SearchResponse scrollResponse = privateGetAll(null, null);
            return new ESScrollKeyValueCursor(collectionName, database.getClient(), scrollResponse);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    @Override
    public boolean isQueryCapable() throws ServiceException {
        return (database.getStatus() == IDatabaseStatus.OK);
    }

    /**
     * Runs a query against this collection and returns one of three results. It returns null for
     * count-only queries, after setting the count on the query. It returns a paged cursor when
     * sort params exist, and a scroll cursor of 200-hit pages otherwise.
     */
    @Override
    public IKeyValueCursor query(IQuery query) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            if (query == null) {
                throw new IllegalArgumentException("query may not be null");
            }
            // Waits for pending writes to be searchable before querying.
            this.waitForIndexing();

            SearchRequestBuilder searchRequestBuilder = null;
            switch (collectionType) {
                case Vanilla:
                    searchRequestBuilder = database.getClient().prepareSearch(database.getDatabaseName())
                        .setTypes(collectionName);
                    searchRequestBuilder.setPostFilter(ESCollection.getFilter(query));
                    break;
                case NoServer:
                    // We have no type to check - we insist that the ES "_id" fields of all matching documents
                    // start with collectionName
                    searchRequestBuilder = database.getClient().prepareSearch(database.getDatabaseName());
                    AndFilterBuilder and = FilterBuilders.andFilter();
                    // getId(null) gives "<collectionName>/", restricting matches to this
                    // collection's documents across all ES types.
                    and.add(FilterBuilders.prefixFilter("_id", this.getId(null)));
                    and.add(ESCollection.getFilter(query));
                    searchRequestBuilder.setPostFilter(and);
                    break;
                default:
                    throw new IllegalStateException("Unexpected collection type " + collectionType);
            }


            // This is a count-only query - we just set the resultCount on the query and return null
            if (query.isCountOnly()) {
                searchRequestBuilder.setSearchType(SearchType.COUNT);
                if (LOGGER.isTrace()) {
                    LOGGER.trace(CLASS_NAME, "Running count-only query " + searchRequestBuilder.toString());
                }
                SearchResponse queryResponse = searchRequestBuilder.execute().actionGet();
                // The total hit count is reported without fetching any documents.
                query.setResultCount(queryResponse.getHits().getTotalHits());
                return(null);
            }


            // See if the user has set up ANY sort conditions on the query
            //
            List<IQuery.SortParam> sortParams = query.getSortParams();
            if (sortParams != null && sortParams.size() > 0) {
                for (IQuery.SortParam sortParam : sortParams) {
                    // Sorting on a field missing from a document, or unmapped in the index, does
                    // not fail the search because of ignoreUnmapped(true).
                    FieldSortBuilder sortBuilder = new FieldSortBuilder(sortParam.getField())
                        .order(sortParam.isAscending() ? SortOrder.ASC: SortOrder.DESC)
                        .missing(null)
                        .ignoreUnmapped(true);
                    searchRequestBuilder.addSort(sortBuilder);
                }
                // SCAN search type cannot sort, so sorted queries use DFS_QUERY_THEN_FETCH and page
                // with the query's size and from across all shards.
                searchRequestBuilder.setSearchType(SearchType.DFS_QUERY_THEN_FETCH);

                if (LOGGER.isTrace()) {
                    LOGGER.trace(CLASS_NAME, "Running sorted query " + searchRequestBuilder.toString());
                }

                return(new ESResponseCursor(collectionName, searchRequestBuilder, database.getClient(),query.getSize(),query.getFrom()));
            } else {
                // Unsorted results scroll in pages of 200. The order across pages is not
                // guaranteed.
                searchRequestBuilder.setSearchType(SearchType.SCAN);
                searchRequestBuilder.setScroll(ESConnector.SCROLL_KEEP_ALIVE);
                searchRequestBuilder.setSize(200);
                if (LOGGER.isTrace()) {
                    LOGGER.trace(CLASS_NAME, "Running un-sorted query " + searchRequestBuilder.toString());
                }

                SearchResponse queryResponse = searchRequestBuilder.execute().actionGet();
                return(new ESScrollKeyValueCursor(collectionName, database.getClient(), queryResponse));
            }

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    /**
     * Converts meters to the ES distance string in kilometres, e.g. 1500.0 gives "1.5km" and 250.0
     * gives "0.25km".
     */
    private static String getDistanceParameter(double distanceInMeters) {
        return(""+(distanceInMeters/1000.0)+"km");
    }


    /**
     * Translates an IQuery tree into an ES filter recursively. The and/or/not nodes use child
     * queries; leaf types use the predicate. Geo predicates filter on the injected
     * "<field>_ffesgl" point rather than the stored field.
     */
    public static FilterBuilder getFilter(IQuery parentQuery) {

        if (parentQuery == null) {
            throw new IllegalArgumentException("getFilter: query may not be null");
        }
        IPredicate predicate = parentQuery.getPredicate();
        List<IQuery> childQueries = parentQuery.getChildQueries();

        switch (parentQuery.getType()) {
            case and:
                AndFilterBuilder andFilter = FilterBuilders.andFilter();
                // An "and" with no children adds no condition.
                for (IQuery childQuery : childQueries) {
                    andFilter.add(getFilter(childQuery));
                }
                return andFilter;
            case or:
                OrFilterBuilder orFilter = FilterBuilders.orFilter();
                for (IQuery childQuery : childQueries) {
                    orFilter.add(getFilter(childQuery));
                }
                return orFilter;
            case not:
                // Only the first child is negated. Any further children are ignored.
                return FilterBuilders.notFilter(getFilter(childQueries.get(0)));
            case eq:
                // A geo "eq" matches points whose arc distance from the given location is exactly
                // distance1. Both bounds are that same value and both are inclusive.
                if (predicate.getGeoLocation() != null) {
                    return FilterBuilders.geoDistanceRangeFilter(predicate.getLhsFieldName()+ES_GEO_SUFFIX)
                        .point(predicate.getGeoLocation().getLatitude(), predicate.getGeoLocation().getLongitude())
                        .from(ESCollection.getDistanceParameter(predicate.getDistanceInMeters1())).to(ESCollection.getDistanceParameter(predicate.getDistanceInMeters1()))
                        .includeLower(true).includeUpper(true)
                        .geoDistance(GeoDistance.ARC);
                } else {
                    return FilterBuilders.termFilter(predicate.getLhsFieldName(), predicate.getRhsVal1());
                }

            case ne:
                if (predicate.getGeoLocation() != null) {
                    return FilterBuilders.notFilter(
                        FilterBuilders.geoDistanceRangeFilter(predicate.getLhsFieldName() +ES_GEO_SUFFIX)
                        .point(predicate.getGeoLocation().getLatitude(), predicate.getGeoLocation().getLongitude())
                        .from(ESCollection.getDistanceParameter(predicate.getDistanceInMeters1())).to(ESCollection.getDistanceParameter(predicate.getDistanceInMeters1()))
                        .includeLower(true).includeUpper(true)
                        .geoDistance(GeoDistance.ARC));
                } else {
                    return FilterBuilders.notFilter(FilterBuilders.termFilter(predicate.getLhsFieldName(), predicate.getRhsVal1()));
                }

            case lt:
                if (predicate.getGeoLocation() != null) {
                    // A geo "lt" means strictly closer than distance1. There is no lower bound.
                    return FilterBuilders.geoDistanceRangeFilter(predicate.getLhsFieldName()+ES_GEO_SUFFIX)
                        .point(predicate.getGeoLocation().getLatitude(), predicate.getGeoLocation().getLongitude())
                        .to(ESCollection.getDistanceParameter(predicate.getDistanceInMeters1()))
                        .includeUpper(false)
                        .geoDistance(GeoDistance.ARC);
                } else {
                    return FilterBuilders.rangeFilter(predicate.getLhsFieldName()).lt(predicate.getRhsVal1());
                }
            case lte:
                if (predicate.getGeoLocation() != null) {
                    return FilterBuilders.geoDistanceRangeFilter(predicate.getLhsFieldName()+ES_GEO_SUFFIX)
                        .point(predicate.getGeoLocation().getLatitude(), predicate.getGeoLocation().getLongitude())
                        .to(ESCollection.getDistanceParameter(predicate.getDistanceInMeters1()))
                        .includeUpper(true)
                        .geoDistance(GeoDistance.ARC);
                } else {
                    return FilterBuilders.rangeFilter(predicate.getLhsFieldName()).lte(predicate.getRhsVal1());
                }
            case gt:
                if (predicate.getGeoLocation() != null) {
                    // A geo "gt" means strictly farther than distance1. There is no upper bound.
                    return FilterBuilders.geoDistanceRangeFilter(predicate.getLhsFieldName()+ES_GEO_SUFFIX)
                        .point(predicate.getGeoLocation().getLatitude(), predicate.getGeoLocation().getLongitude())
                        .from(ESCollection.getDistanceParameter(predicate.getDistanceInMeters1()))
                        .includeLower(false)
                        .geoDistance(GeoDistance.ARC);
                } else {
                    return FilterBuilders.rangeFilter(predicate.getLhsFieldName()).gt(predicate.getRhsVal1());
                }
            case gte:
                if (predicate.getGeoLocation() != null) {
                    return FilterBuilders.geoDistanceRangeFilter(predicate.getLhsFieldName()+ES_GEO_SUFFIX)
                    .point(predicate.getGeoLocation().getLatitude(), predicate.getGeoLocation().getLongitude())
                    .from(ESCollection.getDistanceParameter(predicate.getDistanceInMeters1()))
                    .includeLower(true)
                    .geoDistance(GeoDistance.ARC);
                } else {
                    return FilterBuilders.rangeFilter(predicate.getLhsFieldName()).gte(predicate.getRhsVal1());
                }
            case between:
                if (predicate.getGeoLocation() != null) {
                    // A geo "between" keeps points from distance1 to distance2, both inclusive.
                    return FilterBuilders.geoDistanceRangeFilter(predicate.getLhsFieldName()+ES_GEO_SUFFIX)
                    .point(predicate.getGeoLocation().getLatitude(), predicate.getGeoLocation().getLongitude())
                    .from(ESCollection.getDistanceParameter(predicate.getDistanceInMeters1())).to(ESCollection.getDistanceParameter(predicate.getDistanceInMeters2()))
                    .includeLower(true).includeUpper(true)
                    .geoDistance(GeoDistance.ARC);
                } else {
                    // Non-geo "between" uses the range builder's default bounds for from/to.
                    return FilterBuilders.rangeFilter(predicate.getLhsFieldName()).from(predicate.getRhsVal1()).to(predicate.getRhsVal2());
                }
            // contains behaves exactly like contains_any.
            case contains:
            case contains_any:
                // Searches the "_all" field, so any field of the document can match any of the
                // terms. The lhs field name is not used.
                return FilterBuilders.termsFilter("_all", predicate.getRhsTerms1());
            case contains_all:
                AndFilterBuilder containsAllFilter = FilterBuilders.andFilter();
                // Every term must appear somewhere in "_all", not necessarily in the same field.
                for (String term : predicate.getRhsTerms1()) {
                    containsAllFilter.add(FilterBuilders.termFilter("_all", term));
                }
                return containsAllFilter;
            case starts_with:
                // A null rhs value is passed through as a null prefix.
                return FilterBuilders.prefixFilter(predicate.getLhsFieldName(), predicate.getRhsVal1() == null ? null: predicate.getRhsVal1().toString());
            default:
                throw new IllegalArgumentException("ESCollection: Un-handled query type " + parentQuery.getType());
        }
    }
    
    @Override
    public ICollectionType getCollectionType() {
        return collectionType;
    }


    @Override
    public void setCollectionType(ICollectionType cType) {
        if (cType == null) {
            throw new IllegalArgumentException("CollectionType may not be null");
        }
        this.collectionType = cType;
    }


    /**
     * With saveToRepo, the blob is uploaded first and the returned URI replaces blobUri. Then a
     * map {"uri": ...} is stored under id with the default uniqueness check. An existing id
     * therefore fails after the upload has already happened.
     */
    @Override
    public URI persist(String id, URI blobUri, boolean saveToRepo) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            if (!database.getPermission().equalsIgnoreCase("rw")) { throw new ServiceException("Cannot persist to collection - permission denied"); }
            if (saveToRepo) {
                // The blob is stored with content type "application/octet-stream" regardless of
                // its actual content.
                blobUri = BlobSaver.saveBlobStream(database.getDomain(), database.getContext(),database.getBlobUri(),database.getBlobStore(), database.getBlobCredentials(), blobUri, "application/octet-stream");
            }
            // Now persist the map related to the blob
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("uri",blobUri.toString());
            // Goes through persist, which applies the "rw" permission check and the CREATE op
            // type.
            persist(id,map,map.getClass());
        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        } catch (Exception e) {
            throw new ServiceException(e);
        }

        return(blobUri);
    }

    @Override
    public InputStream findBlobStream(String id) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            return(this.findStreamWithLength(id).getStream());

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }

    @Override
    public IStreamWithLength findStreamWithLength(String id) throws ServiceException {
        try {

            // For testing
            database.simulateFailureIfRequired();

            // Expects the stored document to be the {"uri": ...} map written by the blob persist.
            // A missing id gives a null map.
            HashMap<String,String> map = (HashMap<String,String>)this.find(id);
            return(BlobSaver.findBlobStreamWithLength(database.getBlobStore(),map.get("uri")));

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }


    @Override
    public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException {
        try {
            return(BlobSaver.findBlobStreamWithLength(database.getBlobStore(),uriToFind.toString()));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }


    /**
     * The stored map is read before anything is deleted, because the repository URI is only known
     * from it. With removeFromRepo the blob is deleted before its index entry.
     */
    @Override
    public void removeBlob(String id, boolean removeFromRepo) throws ServiceException {
        // The permission check is outside the try, so its ServiceException is thrown directly
        // rather than wrapped.
        if (!database.getPermission().equalsIgnoreCase("rw")) { throw new ServiceException("Cannot remove from collection - permission denied"); }

        try {

            // For testing
            database.simulateFailureIfRequired();

            HashMap<String,String> map = (HashMap<String,String>)this.find(id);
            if (removeFromRepo) {
                BlobSaver.removeBlob(database.getBlobStore(),map.get("uri"), database.getBlobCredentials());
            }
            this.remove(id);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Always removes the blob from the repository as well as the index entry.
     */
    public void removeBlob(String id) throws ServiceException {
        if (!database.getPermission().equalsIgnoreCase("rw")) { throw new ServiceException("Cannot remove from collection - permission denied"); }
        try {

            // For testing
            database.simulateFailureIfRequired();

            this.removeBlob(id,true);

        } catch (IndexMissingException e) {

            // Special handling here - this exception is only thrown if the INDEX is missing - NOT for missing
            // collections as you might expect
            //
            // So if this occurs we know that ES has not been set up correctly for the Database.
            // There is no chance of recovering from this without ES being correctly initialized AND restarted
            

            LOGGER.error(CLASS_NAME, "Index is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (IndexShardMissingException e) {

            // Special handling here
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of " + database.getDatabaseName() + " to UNAVAILABLE");
            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(e);

        } catch (NoNodeAvailableException e) {

            database.setStatus(IDatabaseStatus.UNAVAILABLE);
            throw new ServiceException(new ESUnavailableException(e.getMessage(),e));

        } catch (ElasticsearchException e) {

            throw new ServiceException(e);

        }
    }


    // In order to do Geo-location in elasticSearch we have to insert an ADDITIONAL geo-point field into the
    // document for every nested map that has 'latitude' and 'longitude' keys.
    // We identify these by the ES-Suffix.
    public static void addGeoPointsForESMapping(Map<String, Object> map) {
        if (map == null) { return; }
        // The key set is copied first because new keys are put into the same map while iterating.
        // Iterating the live key set would fail.
        Set<String> keySet = new HashSet<String>();
        keySet.addAll(map.keySet());
        for (String key : keySet) {
            Object val = map.get(key);
            if (val instanceof Map) {
                Map<String, Object> valMap = (Map<String, Object>) val;
                if (valMap.containsKey("latitude") && valMap.containsKey("longitude")) {
                    Map<String,Object> geoMap = new HashMap<String,Object>();
                    geoMap.put("lat",valMap.get("latitude"));
                    geoMap.put("lon",valMap.get("longitude"));
                    map.put(key+ES_GEO_SUFFIX, geoMap);
                } else {
                    addGeoPointsForESMapping(valMap);
                }
            } else if (val instanceof List) {
                List valList = (List)val;
                for (Object listItem : valList) {
                    if (listItem instanceof Map) {
                        Map<String, Object> listItemAsMap = (Map<String, Object>) listItem;
                        addGeoPointsForESMapping(listItemAsMap);
                    }
                }
            }
        }
    }


    /**
     * The reverse of addGeoPointsForESMapping. It removes every key ending in "_ffesgl" at any
     * depth, in place, and returns the same map. A null map returns null.
     */
    public static Map<String,Object> removeInjectedFields(Map<String,Object> map) {
        if (map == null) { return null; }

        // A copy of the keys is iterated because keys are removed from the live map.
        Set<String> keySet = new HashSet<String>();
        keySet.addAll(map.keySet());
        for (String key : keySet) {
            // Any key with this suffix is removed, including one supplied by the caller rather
            // than injected.
            if (key.endsWith(ES_GEO_SUFFIX)) {
                map.remove(key);
            } else {
                Object val = map.get(key);
                if (val instanceof Map) {
                    Map<String, Object> valMap = (Map<String, Object>) val;
                    removeInjectedFields(valMap);
                } else if (val instanceof List) {
                    List valList = (List)val;
                    for (Object listItem : valList) {
                        if (listItem instanceof Map) {
                            Map<String, Object> listItemAsMap = (Map<String, Object>) listItem;
                            removeInjectedFields(listItemAsMap);
                        }
                    }
                }
            }

        }
        return map;
    }
}

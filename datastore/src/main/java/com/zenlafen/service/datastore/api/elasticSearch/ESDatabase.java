/*
 * Represents one Elasticsearch index as an IDatabase. getInstance keeps a single ESDatabase per
 * name, and the lowercased name is the index name used by refresh, mapping, get and removal calls.
 * Collections are ESCollection wrappers cached by normalized name and handed out by
 * findCollection. The database status is cached in memory and stored as the db_status document of
 * the normalized __status collection; getStatus reads it and setStatus writes it. cloneFrom copies
 * each non-join collection from another IDatabase, choosing a storage mode per collection from its
 * first object; createCollection, removeCollection and cloneFrom refuse unless the connector
 * permission is rw.
 */
package com.zenlafen.service.datastore.api.elasticSearch;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursorHarvester;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.serializer.SerializerFactory;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.hppc.cursors.ObjectObjectCursor;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.IndexShardMissingException;
import org.elasticsearch.index.get.GetField;
import org.elasticsearch.index.mapper.MapperException;
import org.elasticsearch.indices.IndexMissingException;

public class ESDatabase implements IDatabase {
    private static final String CLASS_NAME = ESDatabase.class.getName();
    /**
     * Field name under which the status enum name is stored in the db_status document; getStatus
     * falls back to a field named status when this one is absent.
     */
    private static final String FIELD_DB_STATUS = "@s_status";
    
    /**
     * Lowercased copy of the name passed to the constructor; it serves as the Elasticsearch index
     * name for refresh, mapping lookups, scan and database removal.
     */
    private String databaseName;
    /**
     * Derived from the dot-split name in the constructor and kept in its original case, unlike
     * databaseName.
     */
    private String domain, context;
    /**
     * Read only when a failed clone passes them to connector.removeDatabase.
     */
    private String userName, password;
    
    private ESConnector connector;
    private IDatabase primaryDatabase;
    
    // Cache of the ESCollection wrappers that have been created by this database.
    private Map<String, ESCollection> collections = new TreeMap<String, ESCollection>(); 
    
    /**
     * In-memory status, null until first read or set. getStatus returns it directly unless it is
     * null or UNAVAILABLE, so an UNAVAILABLE value makes the next call read the store again.
     */
    private IDatabaseStatus status = null;

    /**
     * Keyed by the name exactly as passed to getInstance, so names that differ only in case get
     * separate instances even though both lowercase to the same index.
     */
    private static Map<String, ESDatabase> instances = new HashMap<String, ESDatabase>();;
    
    /**
     * Synchronized on the class so concurrent callers for one name share one instance; once an
     * instance exists, the connector and credentials passed here are ignored.
     */
    static synchronized ESDatabase getInstance(ESConnector connector, String databaseName, String userName, String password) throws ServiceException {
        ESDatabase db = instances.get(databaseName);
        if (db == null) {
            db = new ESDatabase(connector, databaseName, userName, password);
            instances.put(databaseName, db);
        }
        return db;
    }
    
    private ESDatabase(ESConnector connector, String databaseName, 
                       String userName, String password) throws ServiceException {
        LOGGER.forceInfo(CLASS_NAME, "Constructed connector "+connector+" databaseName "+databaseName);
        this.connector = connector;
      
        // Splits on literal dots: orders gives domain system and context orders, acme.orders gives
        // domain acme and context orders, and a.b.c is rejected.
        String[] parts = databaseName.split("\\.");
        if (parts.length == 1) {
            domain = "system";
            context = parts[0];
        }
        else if (parts.length == 2) {
            domain = parts[0];
            context = parts[1];
        }
        else throw new ServiceException("Illegal databaseName "+databaseName);
        
        this.databaseName = databaseName.toLowerCase();
        this.userName = userName;
        this.password = password;
    }
    
    /**
     * Builds a map from mapping type name to mapping source string, read from cluster-state
     * metadata restricted to this one index.
     */
    public Map<String, String> getAllMappings() {
        waitForIndexing();
        ClusterState clusterState = getClient().admin().cluster().prepareState()
                .setMetaData(true).setIndices(databaseName)
                .execute().actionGet().getState();
        IndexMetaData indexMetaData = clusterState.getMetaData().index(databaseName);
        Iterator<ObjectObjectCursor<String,MappingMetaData>> mappingsIterator = indexMetaData.mappings().iterator();
        HashMap<String, String> retVal = new HashMap<String, String>();
        while (mappingsIterator.hasNext()) {
            ObjectObjectCursor<String,MappingMetaData> next = mappingsIterator.next();
            MappingMetaData mappingMetaData = next.value;
            retVal.put(mappingMetaData.type(), mappingMetaData.source().toString());
        }
        return retVal;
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
     * Test hook: pendingSimulateFailure is the requested state, simulateFailure the active one,
     * and callsBeforeSimulateFailure counts the calls left before the request takes effect.
     */
    private boolean simulateFailure = false;
    private boolean pendingSimulateFailure = false;
    private int callsBeforeSimulateFailure = 0;
    public synchronized void setSimulateFailure(boolean b, int afterHowManyCalls) { 
        pendingSimulateFailure = b;
        callsBeforeSimulateFailure = afterHowManyCalls;
    }
    
    /**
     * Each call decrements a positive counter, then applies the pending flag once the counter is
     * zero. With setSimulateFailure(true, 3) the first two calls pass (counter 2, then 1) and the
     * third throws; setSimulateFailure(false, 0) stops failures on the next call.
     */
    public synchronized void simulateFailureIfRequired() {
        if (callsBeforeSimulateFailure > 0)
            callsBeforeSimulateFailure--;
        
        if (callsBeforeSimulateFailure == 0)
            simulateFailure = pendingSimulateFailure;
        
        if (simulateFailure)
            throw new ESUnavailableException("Simulating a failure");
    }
    
    @Override
    public IDatabaseStatus getStatus() throws ServiceException {
        // A simulated failure is reported as UNAVAILABLE without touching the cached status.
        try {
            simulateFailureIfRequired();
        }
        catch (ESUnavailableException x) {
            return IDatabaseStatus.UNAVAILABLE;
        }

        // Because UNAVAILABLE is not served from the cache, a later call rereads the store and can
        // return a recovered status.
        if (status != null && status != IDatabaseStatus.UNAVAILABLE)
            return status;
        
        try {
            // Extract status from DB
            ESCollection statusCollection = findCollection("__status");
            Map dbStatusMap;
            // Any failure reading the document yields UNAVAILABLE without caching it.
            try {
                dbStatusMap = (Map)statusCollection.find("db_status");
            }
            catch (Throwable t) {
                return IDatabaseStatus.UNAVAILABLE;
            }
            // No status document means a new database: CREATING is both cached and written back
            // through setStatus.
            if (dbStatusMap == null) {
                setStatus(IDatabaseStatus.CREATING);
                return status;
            }
            if (dbStatusMap.containsKey(FIELD_DB_STATUS)) {
                // valueOf requires the stored string to match an IDatabaseStatus constant name
                // exactly.
                status = IDatabaseStatus.valueOf((String)dbStatusMap.get(FIELD_DB_STATUS));
            }
            else {  // Legacy field name
                status = IDatabaseStatus.valueOf((String)dbStatusMap.get("status"));
            }
            return status;
        }
        catch (IndexMissingException ex) {
            LOGGER.error(CLASS_NAME, "Index is missing - setting status of "+getDatabaseName()+" to UNAVAILABLE");
            setStatus(IDatabaseStatus.UNAVAILABLE);
        }
        catch (IndexShardMissingException ex) {
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of "+getDatabaseName()+" to UNAVAILABLE");
            setStatus(IDatabaseStatus.UNAVAILABLE);
        }
        return status;
    }

    @Override
    public void setStatus(IDatabaseStatus status) throws ServiceException {
        // Returns at once for an unchanged status, so repeated calls cause no writes.
        if (this.status == status)
            return;
        // Assigned before the write, so the cached value changes even when the merge below throws.
        this.status = status;
        // UNAVAILABLE is held in memory only and never written to the store.
        if (this.status == IDatabaseStatus.UNAVAILABLE)
            return;
        try {
            ESCollection statusCollection = findCollection("__status");
            Map<String, Object> dbStatusMap = new HashMap<String, Object>();
            dbStatusMap.put(FIELD_DB_STATUS, status.toString());
            // Merges a one-field map into the db_status document, storing the enum name under
            // @s_status.
            statusCollection.merge("db_status", dbStatusMap, dbStatusMap.getClass());
            LOGGER.forceInfo(CLASS_NAME, "Database "+getDatabaseName()+" status set to "+status);
            this.status = status;
        }
        catch (IndexMissingException ex) {
            LOGGER.error(CLASS_NAME, "Index is missing - setting status of "+getDatabaseName()+" to UNAVAILABLE");
            setStatus(IDatabaseStatus.UNAVAILABLE);
        }
        catch (IndexShardMissingException ex) {
            LOGGER.error(CLASS_NAME, "Index shard is missing - setting status of "+getDatabaseName()+" to UNAVAILABLE");
            setStatus(IDatabaseStatus.UNAVAILABLE);
        }
    }

    public enum CloneStatus {
        NONE, IN_PROGRESS, FAILED
    }
    
    private CloneStatus cloneStatus = CloneStatus.NONE;
    public CloneStatus getCloneStatus() {
        return cloneStatus;
    }
    
    @Override
    public boolean isReadOnly() throws ServiceException {
        // Read-only unless the status is OK and the connector permission is rw in any letter case;
        // the getStatus call may read the store.
        return (getStatus() != IDatabaseStatus.OK || !getPermission().equalsIgnoreCase("rw"));
    }
    
    /**
     * Refreshes this index so documents written so far become visible to searches and dumps;
     * cloneFrom calls it after each collection and getAllMappings before reading metadata.
     */
    void waitForIndexing() {
        getClient().admin().indices().prepareRefresh(getDatabaseName()).execute().actionGet();
    }
    
    public void setPrimaryDatabase(IDatabase primaryDatabase) {
        LOGGER.forceInfo(CLASS_NAME, "Setting primaryDatabase to "+primaryDatabase.getClass().getSimpleName());
        this.primaryDatabase = primaryDatabase;
    }
    
    
    /**
     * Names the mapping type used for one source class during cloning: getName gives
     * Person_clone_1 for class Person, and Person_clone_2 after version is raised by a mapping
     * conflict.
     */
    private static class CloneClazz {
        String clazz;
        int version;
        private CloneClazz(String clazz, int version) { this.clazz = clazz; this.version = version; }
        private String getName() { return clazz+"_clone_"+version; }
    }
    
    /**
     * Replaces each value equal to the string NaN with null, logging each replacement, and returns
     * true if any value was replaced.
     */
    public static boolean fixNaNs(String collectionName, String objectKey, Map objectMap) {
        boolean fixed = false;
        for (Object key : objectMap.keySet()) {
            if (("NaN").equals(objectMap.get(key))) {
                LOGGER.forceWarn(CLASS_NAME, "*** Cleared a 'NaN' value from field "+key.toString()
                + " in object with key "+objectKey+" in collection "+collectionName);
                objectMap.put(key, null);
                fixed = true;
            }
        }
        return fixed;
    }
    
    @Override
    public void cloneFrom(IDatabase sourceDatabase) throws ServiceException {
        // Only rw connectors may clone; the check runs before the source is scanned or any status
        // changes.
        if (!getPermission().equalsIgnoreCase("rw"))
            throw new ServiceException("Cannot clone database - permission denied");

        List<ICollection> collections = sourceDatabase.scan();
        
        // The target is marked CREATING and the source BEING_CLONED before copying starts.
        this.setStatus(IDatabaseStatus.CREATING);
        sourceDatabase.setStatus(IDatabaseStatus.BEING_CLONED);
        
        // Maps each source class to the CloneClazz that names its target mapping type; shared by
        // all collections in this clone.
        Map<String, CloneClazz> clazzMap = new HashMap<String, CloneClazz>();
        
        LOGGER.forceInfo(CLASS_NAME, "Cloning database "+sourceDatabase.getDatabaseName()+" from "+sourceDatabase.getClass().getSimpleName()+" to "+this.getClass().getSimpleName());
        for (ICollection sourceCollection : collections) {
            // Collections whose names start with join_, in any letter case, are skipped entirely.
            if (sourceCollection.getCollectionName().toLowerCase().startsWith("join_")) {
                   LOGGER.forceInfo(CLASS_NAME, "Ignoring collection "+sourceDatabase.getDatabaseName()+"."+sourceCollection.getCollectionName());
            }
            else {
                LOGGER.forceInfo(CLASS_NAME, "Cloning collection "+sourceDatabase.getDatabaseName()+"."+sourceCollection.getCollectionName());
                int numObjectsCloned = 0;
                // Gets or creates the cached ESCollection wrapper under the normalized name.
                ESCollection targetCollection = createCollection(sourceCollection.getCollectionName());
                
                IKeyValueCursor cursor = null;
                try {

                    cursor = null;
                    boolean first = true;
                    Object nextValue;
                    KeyValueObject nextKeyValue;
                    Map map;
                    
                    cursor = sourceCollection.dumpCollection();
                    cursor.setDescription("Dump of collection "+sourceCollection.getCollectionName());
                    IKeyValueCursorHarvester.instance().removeCursor(cursor, "ESDatabase.cloneFrom()");
                    while (cursor.hasNext()) {
                        nextKeyValue = cursor.next();
                        nextValue = nextKeyValue.getValue(); 
                        // A Long value is wrapped as a map holding addedAt, so the code below can
                        // treat every object as a Map.
                        if (nextValue instanceof Long) {
                            map = new HashMap<String, Object>();
                            map.put("addedAt", nextValue);
                            nextValue = map;
                        }
                        else if (nextValue instanceof String) {
                            try {
                                // Serialized - need to deserialize
                                nextValue = SerializerFactory.get("application/json").deserialize((String)nextValue);
                            }
                            catch (Throwable t) {
                                // We could get an exception if the String does not represent an object
                                LOGGER.error(CLASS_NAME, "Failed to clone String object - could not convert to Map - exception was "+t.toString());
                                continue;
                            }
                        }
                        // Any other value must already be a Map; a different type fails this cast
                        // and lands in the catch below, which removes the target database.
                        map = (Map)nextValue;

                        // Only the first object decides the collection type: NoServer when it has
                        // both clazz and ffRL keys, otherwise Vanilla.
                        if (first) {
                            if (!map.containsKey("clazz") || !map.containsKey("ffRL"))
                                 targetCollection.setCollectionType(ICollectionType.Vanilla);
                            else targetCollection.setCollectionType(ICollectionType.NoServer);
                            LOGGER.forceInfo(CLASS_NAME, "Set collection type for "+sourceDatabase.getDatabaseName()+"."+sourceCollection.getCollectionName()+" to "+targetCollection.getCollectionType());
                            first = false;
                        }
                        
                        fixNaNs(sourceCollection.getCollectionName(), nextKeyValue.getKey(), map);
                        
                        switch (targetCollection.getCollectionType()) {
                           case Vanilla:
                                // The CREATE op type makes the save fail if a document with that
                                // key already exists, rather than overwriting it.
                                targetCollection.save(nextKeyValue.getKey(), map, IndexRequest.OpType.CREATE);
                                break;
                           case NoServer:
                               // Each object's clazz selects its mapping type; an absent clazz is
                               // set to the collection name, so for collection orders the object
                               // is stored under orders_clone_1.
                               String clazz = (String)map.get("clazz");
                               if (clazz == null) {
                                   LOGGER.forceWarn(CLASS_NAME, "Missing clazz in a NoServer collection - defaulting its value");
                                   map.put("clazz", clazz = targetCollection.getCollectionName());
                               }
                               CloneClazz cloneClazz = clazzMap.get(clazz);
                               if (cloneClazz == null) {
                                   cloneClazz = new CloneClazz(clazz, 1);
                                   clazzMap.put(clazz, cloneClazz);
                               }
                               // On a MapperException the class version is raised once and the
                               // save retried; the raised version stays for later objects of that
                               // class. A second failure, or any other cause, propagates to the
                               // outer catch.
                               try {
                                   targetCollection.save(nextKeyValue.getKey(), map, IndexRequest.OpType.CREATE, cloneClazz.getName());
                               }
                               catch (ServiceException ex) {
                                   if (ex.getCause() instanceof MapperException) {
                                       LOGGER.forceWarn(CLASS_NAME, "Mapping exception - incrementing cloneClazz "+cloneClazz.getName());
                                       cloneClazz.version++;
                                       targetCollection.save(nextKeyValue.getKey(), map, IndexRequest.OpType.CREATE, cloneClazz.getName());
                                   }
                                   else throw ex;
                               }
                               break;
                       }
                       // Progress is logged every 10000 saved objects.
                       numObjectsCloned++;
                       if (numObjectsCloned % 10000 == 0) 
                            LOGGER.forceInfo(CLASS_NAME, "Cloned (still cloning) "+numObjectsCloned+" objects in collection "
                                        +sourceDatabase.getDatabaseName()+"."+sourceCollection.getCollectionName());
                    }
                    LOGGER.forceInfo(CLASS_NAME, "Cloned "+numObjectsCloned+" objects in collection "
                                        +sourceDatabase.getDatabaseName()+"."+sourceCollection.getCollectionName());
                    waitForIndexing();
               }
               catch (Throwable t) {
                 String message = "FAIL : caught "+t.toString()+" while cloning database "+sourceDatabase.getDatabaseName()
                                 +" from "+sourceDatabase.getClass().getSimpleName()+" to "+this.getClass().getSimpleName();
                 LOGGER.error(CLASS_NAME,message);
                 try {
                     connector.removeDatabase(databaseName, userName, password);
                 }
                 catch (Throwable td) { /* ok to ignore */ }
                 throw new ServiceException(message, t);
               }
               finally {
                 sourceDatabase.setStatus(IDatabaseStatus.OK);
                 if (cursor != null) cursor.close();
              }
           }
        }        
        LOGGER.forceInfo(CLASS_NAME, "SUCCESS : cloned database "+sourceDatabase.getDatabaseName()+" from "+sourceDatabase.getClass().getSimpleName()+" to "+this.getClass().getSimpleName());

        // Reached only when every collection copied; both databases end with status OK.
        sourceDatabase.setStatus(IDatabaseStatus.OK);
        LOGGER.forceInfo(CLASS_NAME, "Set source database status to OK");
        setStatus(IDatabaseStatus.OK);
        LOGGER.forceInfo(CLASS_NAME, "Set clone database status to OK");
    }
    
    @Override
    public String getDatabaseName() {
        return databaseName;
    }
  
    public Client getClient() {
        return connector.getClient();
    }

    @Override
    public synchronized ESCollection createCollection(String collectionName) throws ServiceException {
        if (!getPermission().equalsIgnoreCase("rw"))
            throw new ServiceException("Cannot create collection - permission denied");

        // Create also adds the collection to the "cache"
        return findCollection(collectionName);
    }
    
    @Override
    public synchronized ESCollection findCollection(String collectionName) throws ServiceException {
        // Normalized first so names differing in case or leading underscore share one cached
        // wrapper.
        collectionName = normalizeCollectionName(collectionName);
        ESCollection c = collections.get(collectionName);
        if (c == null) {
           c = new ESCollection(this, collectionName);
           collections.put(collectionName, c);
        }
        return c;
    }

    /**
     * Examples: Orders becomes orders, _Meta becomes xmeta, and __status becomes x_status, since
     * only the first character is replaced.
     */
    public static String normalizeCollectionName(String collectionName) {
        // Lower-case the name and replace a leading underscore with 'x'
        collectionName = collectionName.toLowerCase();
        if (collectionName.startsWith("_"))
            collectionName = 'x'+collectionName.substring(1);
        return collectionName;
    }
    
    @Override
    public synchronized boolean removeCollection(String collectionName) throws ServiceException { 
        if (!getPermission().equalsIgnoreCase("rw"))
            throw new ServiceException("Cannot remove collection - permission denied");
        
        ESCollection collection = findCollection(collectionName);
        IKeyValueCursor keyValueCursor = collection.dumpCollection();
        while (keyValueCursor.hasNext()) {
            KeyValueObject next = keyValueCursor.next();
            LOGGER.forceInfo(CLASS_NAME, "removeCollection("+collectionName+") - removing obj with key ["+next.getKey()+"]");
            collection.remove(next.getKey(), next.getType());
        }
        
        // Remove from cache
        collections.remove(normalizeCollectionName(collectionName));
        return true;
    }

    @Override
    public boolean indexCollection(String collectionName) {
        return true;    // Always indexed by default in ES
    }
    
    @Override
    public List<ICollection> scan() throws ServiceException {
        GetResponse response = connector.getClient()
            .prepareGet(databaseName, "_all", "_mapping")
            .execute().actionGet();
        Map<String, GetField> fields = response.getFields();
        for (GetField field : fields.values())
            System.out.println("ESDatabase.scan() result : "+field.getName()+field.getValues());
        return null;
    }
  
    private BulkProcessor bulkProcessor = null;
        
    /**
     * Lazily builds one shared processor, synchronized so only one is built; it sends a bulk
     * request every 1000 actions or 200 ms, with at most one request in flight.
     */
    public synchronized BulkProcessor getBulkProcessor() {
        if (bulkProcessor == null) {
            bulkProcessor = BulkProcessor.builder(
                    getClient(),
                    new BulkProcessor.Listener() {
                        @Override
                        public void beforeBulk(long executionId,
                                               BulkRequest request) {
                            Thread.currentThread();
                        }

                        @Override
                        public void afterBulk(long executionId,
                                              BulkRequest request,
                                              BulkResponse response) {
                            Thread.currentThread();
                        }

                        @Override
                        public void afterBulk(long executionId,
                                              BulkRequest request,
                                              Throwable failure) {
                            Thread.currentThread();
                        }
                    })
                    .setBulkActions(1000)
                    .setFlushInterval(TimeValue.timeValueMillis(200))
                    .setConcurrentRequests(1)
                    .build();
        }
        
        return bulkProcessor;
    }

    /**
     * SQL access is not offered: supportsSQL reports false and getConnection always throws.
     */
    @Override
    public boolean supportsSQL() {
        return false;
    }

    @Override
    public Connection getConnection(String userName, String password) 
      throws SQLException {
        throw new RuntimeException("not supported");
    }

}

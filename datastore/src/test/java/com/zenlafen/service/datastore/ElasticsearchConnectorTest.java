/*
 * Tests the Elasticsearch connector on its embedded node. Setup creates one database with a random
 * suffix and seeds three cities with populations, tags and a location. The query, distance and
 * sort tests only read those cities, and the remaining tests create their own databases. Queries
 * are trees of IQuery nodes over IPredicate leaves. Their results are compared as sorted key sets,
 * except where a test checks order. Further tests cover database status, the NoServer collection
 * type, searches across all indices and the log databases.
 */
package com.zenlafen.service.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IPredicate;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IQueryType;
import com.zenlafen.service.datastore.api.elasticSearch.ESCollection;
import com.zenlafen.service.datastore.api.elasticSearch.ESConnector;

import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ElasticsearchConnectorTest
{
    static final String         ELASTICSEARCH   = "{\"type\":\"elasticsearch\",\"order\":\"1\",\"className\":\"com.zenlafen.service.datastore.api.elasticSearch.ESConnector\","
                                                + "\"doActivate\":\"true\",\"isPrimary\":\"true\",\"permission\":\"rw\",\"blobStore\":\"file\",\"blobUri\":\"blobs\"}";

    private static final DataStores     STORES      = new DataStores();
    private static IDataStoreService    c_service;
    private static ICollection          c_cities;

    @BeforeClass
    public static void start() throws Exception
    {
        c_service = STORES.start(ELASTICSEARCH);
        // The random eight-character suffix gives each run its own database.
        c_cities = c_service.createDatabase("cities" + UUID.randomUUID().toString().substring(0, 8), null, null).createCollection("cities");
        // Populations are paris 2100000, lyon 520000 and nice 340000. The operator expectations
        // below all follow from these numbers and from the tags.
        c_cities.persist("paris", city("paris", 2100000, 48.8566, 2.3522, "seine", "river"), Map.class);
        c_cities.persist("lyon", city("lyon", 520000, 45.7640, 4.8357, "rhone", "river"), Map.class);
        c_cities.persist("nice", city("nice", 340000, 43.7102, 7.2620, "sea", "beach"), Map.class);
    }

    @AfterClass
    public static void stop()
    {
        STORES.stop();
    }

    /**
     * Tags become a list for the contains operators. The location goes in a nested map under
     * where, which the distance filters read.
     */
    private static Map<String, Object> city(String name, int people, double latitude, double longitude, String... tags)
    {
        Map<String, Object> city = new HashMap<String, Object>();
        city.put("name", name);
        city.put("people", people);
        city.put("tags", Arrays.asList(tags));
        city.put("where", Map.of("latitude", latitude, "longitude", longitude));
        return city;
    }

    /**
     * Builds a query with a single predicate. value2 is used only by between, which needs two
     * bounds.
     */
    private static IQuery leaf(IQueryType type, String field, Object value, Object value2)
    {
        return new IQuery(new IPredicate(type, field, value, value2));
    }

    /**
     * A TreeSet ignores the order of hits and merges duplicate keys.
     */
    private static Set<String> keys(IKeyValueCursor cursor)
    {
        Set<String> keys = new TreeSet<String>();
        while (cursor.hasNext()) keys.add(cursor.next().getKey());
        return keys;
    }

    private static Set<String> found(IQuery query) throws Exception
    {
        return keys(c_cities.query(query));
    }

    @Test
    public void storesMapsAndFindsThemWithQueries() throws Exception
    {
        IDatabase database = c_service.createDatabase("shop" + UUID.randomUUID().toString().substring(0, 8), null, null);
        ICollection orders = database.createCollection("orders");
        // Passes mutable HashMap copies, because a Map.of map throws UnsupportedOperationException
        // on any write into it.
        orders.persist("o1", new HashMap<String, Object>(Map.of("item", "tea", "count", 2)), Map.class);
        orders.persist("o2", new HashMap<String, Object>(Map.of("item", "cake", "count", 5)), Map.class);
        assertEquals(Map.of("item", "tea", "count", 2), orders.find("o1"));
        orders.merge("o1", new HashMap<String, Object>(Map.of("item", "coffee", "count", 3)), Map.class);
        // The query right after merge must find o1 by its new item value, so the merged document
        // has to be searchable at once.
        assertEquals(Set.of("o1"), keys(orders.query(leaf(IQueryType.eq, "item", "coffee", null))));
        assertEquals(Set.of("o1", "o2"), keys(orders.findKV("o", true, null)));
        // With no arguments, find yields every document in the collection, here exactly two.
        IObjectCursor all = orders.find();
        assertTrue(all.hasNext() && all.next() != null && all.hasNext() && all.next() != null && !all.hasNext());
        assertTrue(orders.index("o2"));
        assertTrue(orders.remove("o2"));
        assertNull(orders.find("o2"));
        assertEquals(Set.of("o1"), keys(orders.dumpCollection()));
        assertTrue(c_service.removeDatabase(database.getDatabaseName(), null, null));
        assertNull(c_service.findDatabase(database.getDatabaseName(), null, null));
        // Nothing may accept a connection on local port 9200. Only ConnectException counts as a
        // pass, and a successful connect fails the test.
        try (Socket http = new Socket("127.0.0.1", 9200))
        {
            fail("the embedded node serves HTTP");
        }
        catch (ConnectException expected)
        {
        }
    }

    @Test
    public void translatesEveryQueryOperator() throws Exception
    {
        // Above 500000 are paris and lyon. The same leaf is reused below inside and, or and not.
        IQuery big = leaf(IQueryType.gt, "people", 500000, null);
        assertEquals(Set.of("lyon", "paris"), found(big));
        // The bounds are inclusive: gte 520000 keeps lyon, and lt 520000 drops it.
        assertEquals(Set.of("lyon", "paris"), found(leaf(IQueryType.gte, "people", 520000, null)));
        assertEquals(Set.of("nice"), found(leaf(IQueryType.lt, "people", 520000, null)));
        assertEquals(Set.of("lyon", "nice"), found(leaf(IQueryType.lte, "people", 520000, null)));
        // Between 300000 and 600000 holds lyon at 520000 and nice at 340000, but not paris.
        assertEquals(Set.of("lyon", "nice"), found(leaf(IQueryType.between, "people", 300000, 600000)));
        assertEquals(Set.of("nice"), found(leaf(IQueryType.eq, "name", "nice", null)));
        assertEquals(Set.of("lyon", "paris"), found(leaf(IQueryType.ne, "name", "nice", null)));
        assertEquals(Set.of("paris"), found(leaf(IQueryType.starts_with, "name", "par", null)));
        // These predicates name no field. The expected sets match the tags lists, the only place
        // these words occur: rhone or beach gives lyon and nice, river gives lyon and paris, and
        // river with seine gives only paris.
        assertEquals(Set.of("lyon", "nice"), found(new IQuery(new IPredicate(IQueryType.contains_any, List.of("rhone", "beach")))));
        assertEquals(Set.of("lyon", "paris"), found(new IQuery(new IPredicate(IQueryType.contains, List.of("river")))));
        assertEquals(Set.of("paris"), found(new IQuery(new IPredicate(IQueryType.contains_all, List.of("river", "seine")))));
        // Above 500000 and below 1000000 leaves only lyon. The or case adds nice to paris and
        // lyon, and not above 500000 leaves nice.
        assertEquals(Set.of("lyon"), found(new IQuery(IQueryType.and, List.of(big, leaf(IQueryType.lt, "people", 1000000, null)))));
        assertEquals(Set.of("lyon", "paris", "nice"), found(new IQuery(IQueryType.or, List.of(big, leaf(IQueryType.eq, "name", "nice", null)))));
        assertEquals(Set.of("nice"), found(new IQuery(IQueryType.not, List.of(big))));
    }

    @Test
    public void filtersByDistance() throws Exception
    {
        IPredicate.GeoLocation marseille = new IPredicate.GeoLocation(43.2965, 5.3698);
        // The expected sets rank the cities by distance from the given point: nice below 200000,
        // lyon and nice between 150000 and 400000, and paris at 400000 or beyond.
        assertEquals(Set.of("nice"), found(new IQuery(new IPredicate(IQueryType.lt, "where", marseille, 200000, 0))));
        assertEquals(Set.of("lyon", "nice"), found(new IQuery(new IPredicate(IQueryType.between, "where", marseille, 150000, 400000))));
        assertEquals(Set.of("paris"), found(new IQuery(new IPredicate(IQueryType.gte, "where", marseille, 400000, 0))));
        // The document read back carries no extra field built from where with this suffix.
        assertFalse(((Map<?, ?>) c_cities.find("paris")).containsKey("where" + "_ffesgl"));
    }

    @Test
    public void sortsPagesAndCounts() throws Exception
    {
        // An and with no children matches every city.
        IQuery all = new IQuery(IQueryType.and, new ArrayList<IQuery>());
        // The false flag sorts people in descending order: paris, lyon, nice. Skipping one and
        // taking two gives lyon, nice, and an ascending sort would have given lyon, paris.
        all.setSortParams(List.of(new IQuery.SortParam("people", false)));
        all.setSize(2);
        all.setFrom(1);
        IKeyValueCursor page = c_cities.query(all);
        List<String> names = new ArrayList<String>();
        while (page.hasNext()) names.add(page.next().getKey());
        assertEquals(List.of("lyon", "nice"), names);

        // Cast to reach the searches across all indices, which the service interface does not
        // offer.
        ESConnector connector = (ESConnector) c_service.getPrimaryConnector();
        c_service.createDatabase("towns" + UUID.randomUUID().toString().substring(0, 8), null, null).createCollection("cities")
                .persist("arles", city("arles", 50000, 43.6768, 4.6303, "rhone"), Map.class);
        // Waits until the new town can be searched before the cross-index query runs.
        connector.waitForIndexingOnAllIndices();
        all.setFrom(0);
        IKeyValueCursor everywhere = connector.queryAllIndices(all, "cities");
        names.clear();
        while (everywhere.hasNext()) names.add(everywhere.next().getKey());
        // With from reset to 0, the two largest cities over all cities collections are paris and
        // lyon. Arles, at 50000, falls outside the page.
        assertEquals(List.of("paris", "lyon"), names);

        IQuery count = leaf(IQueryType.gt, "people", 400000, null);
        count.setCountOnly(true);
        // With countOnly set, query returns no cursor and writes the count into the query. Above
        // 400000 there are paris and lyon, so the count is 2.
        assertNull(c_cities.query(count));
        assertEquals(2, count.getResultCount());
    }

    @Test
    public void keepsTheStatusAndNoServerCollections() throws Exception
    {
        IDatabase database = c_service.createDatabase("status" + UUID.randomUUID().toString().substring(0, 8), null, null);
        // A new database starts with status OK.
        assertEquals(IDatabaseStatus.OK, database.getStatus());
        database.setStatus(IDatabaseStatus.BEING_CLONED);
        // BEING_CLONED makes the database read-only. Resetting it to OK below clears that.
        assertTrue(database.isReadOnly());
        ICollection status = database.findCollection("__status");
        // The status is kept as the document db_status in the __status collection, under the field
        // @s_status.
        assertEquals("BEING_CLONED", ((Map<?, ?>) status.find("db_status")).get("@s_status"));
        database.setStatus(IDatabaseStatus.OK);
        assertFalse(database.isReadOnly());

        ICollection people = database.createCollection("people");
        // Must be set before persist. The document read back carries a guid field equal to its
        // key.
        people.setCollectionType(ICollectionType.NoServer);
        people.persist("ann", new HashMap<String, Object>(Map.of("clazz", "Person", "ffRL", "/people", "name", "ann")), Map.class);
        assertEquals(Set.of("ann"), keys(people.find(Set.of("ann"))));
        assertEquals("ann", ((Map<?, ?>) people.find("ann")).get("guid"));
    }

    @Test
    public void writesAndQueriesTheLogDatabases() throws Exception
    {
        ESConnector connector = (ESConnector) c_service.getPrimaryConnector();
        IDatabase warnings = connector.getLogDatabase("WARN");
        // The log database for a level has a name that starts, ignoring case, with that prefix
        // followed by the level.
        assertTrue(warnings.getDatabaseName().toLowerCase().startsWith("noserver_app_log.warn_"));
        ESCollection records = (ESCollection) warnings.createCollection("records");
        // bulkPersist does not make the record searchable at once. The loop below polls for up to
        // 20 seconds, every 300 ms, until both records turn up across all indices.
        records.bulkPersist(new HashMap<String, Object>(Map.of("level", "warn", "text", "disk low")));
        records.bulkPersist(new HashMap<String, Object>(Map.of("level", "warn", "text", "disk full")));
        long deadline = System.currentTimeMillis() + 20000;
        IQuery query = leaf(IQueryType.eq, "level", "warn", null);
        int hits = 0;
        while (hits < 2 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(300);
            connector.waitForIndexingOnAllIndices();
            hits = keys(connector.queryAllIndices(query, "records")).size();
        }
        assertEquals(2, hits);
        // Once both records are visible across indices, a query on the collection alone must also
        // find both.
        assertEquals(2, keys(records.query(query)).size());
    }
}

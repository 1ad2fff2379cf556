/*
 * Tests a connector that sits over two delegate stores, an HSQLDB primary and an Elasticsearch
 * secondary, all started once for the whole class. start() builds the three connector
 * configurations and keeps handles to both delegates, so tests can read or write either store
 * directly, bypassing the hybrid layer. The first test writes through the service and checks both
 * stores. The other two seed only the primary and check what the service does when the secondary
 * copy is missing. Each test draws a fresh database name, so the shared stores need no cleanup
 * between tests.
 */
package com.zenlafen.service.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IPredicate;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IQueryType;
import com.zenlafen.core.common.service.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.zenlafen.service.datastore.DataStores.keys;
import static com.zenlafen.service.datastore.DataStores.list;
import static com.zenlafen.service.datastore.DataStores.map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HybridConnectorTest
{
    private static final DataStores     STORES  = new DataStores();
    private static IDataStoreService    c_service;
    private static IConnector           c_hsqldb;
    private static IConnector           c_elasticsearch;

    @BeforeClass
    public static void start() throws Exception
    {
        // Both delegate configurations are switched to non-primary, so only the hybrid entry
        // claims isPrimary true.
        String notPrimary = "\"isPrimary\":\"false\"";
        c_service = STORES.start(DataStores.HSQLDB.replace("\"isPrimary\":\"true\"", notPrimary),
                ElasticsearchConnectorTest.ELASTICSEARCH.replace("\"isPrimary\":\"true\"", notPrimary),
                "{\"type\":\"hybrid\",\"order\":\"1\",\"className\":\"com.zenlafen.service.datastore.api.hybrid.HybridConnector\","
                + "\"doActivate\":\"true\",\"isPrimary\":\"true\",\"permission\":\"rw\","
                + "\"primaryDelegate\":{\"type\":\"hsqldb\",\"order\":1},\"secondaryDelegate\":{\"type\":\"elasticsearch\",\"order\":1}}");
        // Delegates are looked up by type and order, matching the type and order named in
        // primaryDelegate and secondaryDelegate above.
        c_hsqldb = c_service.getConnector("hsqldb", 1);
        c_elasticsearch = c_service.getConnector("elasticsearch", 1);
    }

    @AfterClass
    public static void stop()
    {
        STORES.stop();
    }

    private static String name()
    {
        // "hy" plus the first 8 hex digits of a random UUID with its dashes removed, e.g.
        // "hy3f2a9c1e", so repeated runs don't collide on database names.
        return "hy" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    @Test
    public void writesToBothStoresReadsAndQueries() throws Exception
    {
        String name = name();
        ICollection orders = c_service.createDatabase(name, null, null).createCollection("orders");
        orders.persist("o1", map("item", "tea", "count", 2), Map.class);
        orders.persist("o2", map("item", "cake", "count", 5), Map.class);
        assertEquals(map("item", "tea", "count", 2), orders.find("o1"));
        // Reading o2 from each delegate separately shows that the single persist reached both
        // stores.
        assertEquals(map("item", "cake", "count", 5), c_hsqldb.findDatabase(name, null, null).findCollection("orders").find("o2"));
        assertEquals(map("item", "cake", "count", 5), c_elasticsearch.findDatabase(name, null, null).findCollection("orders").find("o2"));
        // Query for count greater than 3: of o1 (2) and o2 (5), only o2 qualifies, so it must be
        // the first hit.
        IKeyValueCursor big = orders.query(new IQuery(new IPredicate(IQueryType.gt, "count", 3, null)));
        assertTrue(big.hasNext());
        assertEquals("o2", big.next().getKey());

        // Removing and then recreating the same name must start empty; a stale o1 left in either
        // store would fail the next assertion.
        assertTrue(c_service.removeDatabase(name, null, null));
        assertNull(c_service.findDatabase(name, null, null));
        ICollection again = c_service.createDatabase(name, null, null).createCollection("orders");
        assertNull(again.find("o1"));
        again.persist("o1", map("item", "jam"), Map.class);
        assertEquals(map("item", "jam"), c_service.findDatabase(name, null, null).findCollection("orders").find("o1"));
    }

    @Test
    public void clonesAMissingSecondaryFromThePrimary() throws Exception
    {
        String name = name();
        // Seeds the primary only; a1 carries clazz and ffRL, b2 only ffRL.
        ICollection people = c_hsqldb.createDatabase(name, null, null).createCollection("people");
        people.persist("a1", map("clazz", "Person", "ffRL", "/people", "name", "ann"), Map.class);
        people.persist("b2", map("ffRL", "/people", "name", "bob"), Map.class);
        // Dropping the secondary's copy leaves the database on the primary alone, which is the
        // state the hybrid lookup must repair.
        c_elasticsearch.removeDatabase(name, null, null);

        // Finding the database through the service triggers the copy into the secondary, which is
        // then read directly.
        IDatabase database = c_service.findDatabase(name, null, null);
        assertEquals("bob", ((Map<?, ?>) database.findCollection("people").find("b2")).get("name"));
        ICollection cloned = c_elasticsearch.findDatabase(name, null, null).findCollection("people");
        // b2 was stored with no clazz, yet its clone is expected to carry clazz "people", the name
        // in the ffRL path it was stored with.
        assertEquals("people", ((Map<?, ?>) cloned.find("b2")).get("clazz"));
        // No CloneDatabase entry may remain in the primary's __mutex collection once the clone has
        // finished.
        assertNull(c_hsqldb.findDatabase(name, null, null).findCollection("__mutex").find("CloneDatabase"));
    }

    @Test
    public void reportsWhyACloneFailed() throws Exception
    {
        String name = name();
        ICollection people = c_hsqldb.createDatabase(name, null, null).createCollection("people");
        people.persist("a1", map("clazz", "Person", "ffRL", "/people", "name", "ann"), Map.class);
        // b2 has a clazz but no ffRL, which makes it the object the secondary refuses; the lookup
        // must fail rather than return a half-cloned database.
        people.persist("b2", map("clazz", "Person", "name", "bob"), Map.class);
        try
        {
            c_service.findDatabase(name, null, null);
            fail("cloned a collection with an object the secondary refuses");
        }
        catch (ServiceException e)
        {
            // Passing the message as the assertion text shows the actual error if the expected
            // wording is absent.
            assertTrue(e.getMessage(), e.getMessage().contains("while cloning database " + name));
        }
    }
}

/*
 * Tests the Cassandra connector through the datastore service. Setup starts two connectors of one
 * type from a single configuration, a read-write primary at order 1 and a read-only secondary at
 * order 2, then drops and recreates the keyspace and keeps one orders collection that both tests
 * share. Rows go in through the primary and are read back, found by key prefix and suffix, indexed
 * and removed. The second test reaches the secondary by type and order and checks that a write
 * through it fails and leaves nothing behind.
 */
package com.zenlafen.service.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.MySQLConnectorTest.Order;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static com.zenlafen.service.datastore.DataStores.keys;
import static com.zenlafen.service.datastore.DataStores.list;
import static com.zenlafen.service.datastore.DataStores.map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the node of stubs/cassandra/cassandra on 127.0.0.1:9042; the keyspace and table are made
 * once per run.
 */
public class CassandraConnectorTest
{
    private static final String         CASSANDRA   = "{\"type\":\"cassandra\",\"order\":\"1\",\"className\":\"com.zenlafen.service.datastore.api.cassandra.CAConnector\","
                                                    + "\"doActivate\":\"true\",\"isPrimary\":\"true\",\"permission\":\"rw\",\"host\":\"127.0.0.1\",\"port\":\"9042\"}";
    private static final String         KEYSPACE    = "zenlafen_test";
    private static final DataStores     STORES      = new DataStores();
    private static IDataStoreService    c_service;
    private static ICollection          c_orders;

    @BeforeClass
    public static void start() throws Exception
    {
        // The secondary's configuration comes from the primary's by three text replacements: order
        // 1 to 2, isPrimary true to false, and rw to ro. Each replacement needs the exact quoting
        // of the original string. If one matches nothing, the result is a second primary or a
        // duplicate type and order, and the service refuses to start with either one.
        c_service = STORES.start(CASSANDRA, CASSANDRA.replace("\"order\":\"1\"", "\"order\":\"2\"").replace("\"isPrimary\":\"true\"", "\"isPrimary\":\"false\"").replace("\"rw\"", "\"ro\""));
        // Drops whatever an earlier run left, so the keyspace created next starts empty.
        c_service.removeDatabase(KEYSPACE, null, null);
        c_orders = c_service.createDatabase(KEYSPACE, null, null).createCollection("orders");
    }

    @AfterClass
    public static void stop()
    {
        STORES.stop();
    }

    @Test
    public void storesBeansAsTheirClassesInAKeyspace() throws Exception
    {
        // One bean and one plain map go into the same collection, and each comes back as the class
        // it was stored with.
        c_orders.persist("shop:o1", new Order("tea", 2), Order.class);
        c_orders.persist("shop:o2", Map.of("item", "cake"), Map.class);
        assertEquals("tea", ((Order) c_orders.find("shop:o1")).getItem());
        c_orders.merge("shop:o1", new Order("coffee", 3), Order.class);
        assertEquals(3, ((Order) c_orders.find("shop:o1")).getCount());
        assertEquals(Map.of("item", "cake"), c_orders.find("shop:o2"));
        assertTrue(c_orders.index("shop:o2"));
        // A true flag matches keys by prefix, so "shop:" finds both orders. A false flag matches
        // by suffix, so ":o2" finds one.
        assertEquals(2, list(c_orders.find("shop:", true)).size());
        assertEquals(1, list(c_orders.find(":o2", false)).size());
        IIdCursor ids = c_orders.index();
        // Expects shop:o1 to be the first key that the index cursor yields.
        assertTrue(ids.hasNext() && ids.next().equals("shop:o1"));

        File source = File.createTempFile("blob", ".bin");
        Files.write(source.toPath(), new byte[] {2, 7});
        c_orders.persist("blob", source.toURI(), false);
        assertArrayEquals(new byte[] {2, 7}, c_orders.findBlobStream("blob").readAllBytes());

        // After removal the key is gone both from index(key) and from find.
        assertTrue(c_orders.remove("shop:o2"));
        assertFalse(c_orders.index("shop:o2"));
        assertNull(c_orders.find("shop:o2"));
        assertEquals(KEYSPACE, c_service.findDatabase(KEYSPACE, null, null).getDatabaseName());
    }

    @Test
    public void refusesWritesThroughAReadOnlyConnector() throws Exception
    {
        // merge is used on a key that does not exist yet, so merge must also create the row.
        c_orders.merge("ro:o1", Map.of("item", "tea"), Map.class);
        // Reaches the read-only secondary by type and order. It reads the row the primary wrote,
        // because both connectors point at the same node and keyspace.
        ICollection readOnly = c_service.getConnector("cassandra", 2).findDatabase(KEYSPACE, null, null).findCollection("orders");
        assertEquals(Map.of("item", "tea"), readOnly.find("ro:o1"));
        try
        {
            readOnly.persist("ro:o2", Map.of("item", "cake"), Map.class);
            fail("wrote through a read-only connector");
        }
        catch (ServiceException e)
        {
            // Reaching the catch is not enough: the primary must also not see the key the refused
            // write named.
            assertFalse(c_orders.index("ro:o2"));
        }
    }
}

/*
 * Tests the SQL-backed connector through the data store service: typed and untyped persistence,
 * key searches, cursors, blobs and removal. It also checks that duplicate keys and writes through
 * a read-only connector are refused. Each test starts its own stores and draws a fresh database
 * name in start(). stop() drops that database if a test left it behind, then stops the stores.
 * Order is a plain bean with a no-arg constructor and accessors, the shape the store needs to
 * rebuild it as its own class.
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
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.service.ServiceException;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.zenlafen.service.datastore.DataStores.keys;
import static com.zenlafen.service.datastore.DataStores.list;
import static com.zenlafen.service.datastore.DataStores.map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MySQLConnectorTest
{
    /**
     * Also imported by WezzzrConnectorTest, so its fields and accessors must stay usable there.
     */
    public static class Order
    {
        private String  m_item;
        private int     m_count;

        public Order() {}
        public Order(String item, int count) { m_item = item; m_count = count; }
        public String getItem()                 { return m_item; }
        public void setItem(String item)        { m_item = item; }
        public int getCount()                   { return m_count; }
        public void setCount(int count)         { m_count = count; }
    }

    private final DataStores    m_stores    = new DataStores();
    private IDataStoreService   m_service;
    private String              m_name;

    @Before
    public void start() throws Exception
    {
        m_service = m_stores.start();
        // "db" plus 8 hex digits from a dashless random UUID keeps names unique across tests and
        // runs.
        m_name = "db" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    @After
    public void stop() throws Exception
    {
        // Checked first because storesBeansAsTheirClassesInMariaDB already removes the database
        // when it succeeds.
        if (m_service.findDatabase(m_name, null, null) != null) m_service.removeDatabase(m_name, null, null);
        m_stores.stop();
    }

    @Test
    public void storesBeansAsTheirClassesInMariaDB() throws Exception
    {
        IDatabase database = m_service.createDatabase(m_name, null, null);
        ICollection orders = database.createCollection("orders");
        // The class argument decides the type returned later: shop:o1 comes back as an Order,
        // shop:o2 as a Map.
        orders.persist("shop:o1", new Order("tea", 2), Order.class);
        orders.persist("shop:o2", Map.of("item", "cake"), Map.class);
        Order found = (Order) orders.find("shop:o1");
        assertEquals("tea", found.getItem());
        assertEquals(2, found.getCount());
        orders.merge("shop:o1", new Order("coffee", 3), Order.class);
        assertEquals("coffee", ((Order) orders.find("shop:o1")).getItem());
        assertEquals(Map.of("item", "cake"), orders.find("shop:o2"));

        // With true, both keys starting "shop:" match; with false, ":o2" matches only shop:o2, by
        // its tail; contains("p:o") matches inside both keys.
        assertEquals(2, list(orders.find("shop:", true)).size());
        assertEquals(1, list(orders.find(":o2", false)).size());
        assertEquals(2, list(orders.contains("p:o")).size());
        List<String> keys = new ArrayList<String>();
        IKeyValueCursor cursor = orders.findKV("shop:", true, null);
        while (cursor.hasNext())
        {
            keys.add(cursor.next().getKey());
        }
        // findKV is expected to return the keys in ascending order, o1 before o2.
        assertEquals(List.of("shop:o1", "shop:o2"), keys);
        IKeyValueCursor dump = orders.dumpCollection();
        // The first dumped value must be a Map, whatever class its entry was stored with.
        assertTrue(dump.hasNext() && dump.next().getValue() instanceof Map);

        File source = File.createTempFile("blob", ".bin");
        Files.write(source.toPath(), new byte[] {7, 8, 9});
        // The returned URI locates the stored copy, which removeBlob must delete from disk, as
        // checked below.
        URI stored = orders.persist("blob", source.toURI(), true);
        assertArrayEquals(new byte[] {7, 8, 9}, orders.findBlobStream("blob").readAllBytes());
        assertEquals(3, orders.findStreamWithLength("blob").getLength());
        orders.removeBlob("blob");
        assertFalse(new File(stored).exists());

        assertTrue(orders.remove("shop:o1"));
        assertNull(orders.find("shop:o1"));
        assertEquals(1, database.scan().size());
        assertTrue(m_service.removeDatabase(m_name, null, null));
        assertNull(m_service.findDatabase(m_name, null, null));
    }

    @Test
    public void refusesWritesThroughAReadOnlyConnectorAndDuplicateKeys() throws Exception
    {
        // The stores started in start() are replaced by a pair built from the shipped
        // configuration.
        m_stores.stop();
        String rw = DataStores.shipped().getProperty("com.zenlafen.service.datastore.configuration");
        // Takes the text from just after the first '[' up to and including the first '}', i.e. the
        // first connector object of the list; this holds only while that object has no nested
        // braces.
        String mysql = rw.substring(rw.indexOf('[') + 1, rw.indexOf('}') + 1);
        // The second copy gets order 2, isPrimary false and permission "ro", so both connectors
        // reach the same database but only the first may write.
        m_service = m_stores.start(mysql, mysql.replace("\"order\":\"1\"", "\"order\":\"2\"").replace("\"isPrimary\":\"true\"", "\"isPrimary\":\"false\"").replace("\"rw\"", "\"ro\""));
        ICollection orders = m_service.createDatabase(m_name, null, null).createCollection("orders");
        orders.persist("o1", Map.of("item", "tea"), Map.class);
        try
        {
            orders.persist("o1", Map.of("item", "cake"), Map.class);
            fail("stored a duplicate key");
        }
        catch (ServiceException e)
        {
            // A failed duplicate persist must leave the first value, tea, untouched.
            assertEquals(Map.of("item", "tea"), orders.find("o1"));
        }
        ICollection readOnly = m_service.getConnector("mysql", 2).findDatabase(m_name, null, null).findCollection("orders");
        assertEquals(Map.of("item", "tea"), readOnly.find("o1"));
        try
        {
            readOnly.persist("o2", Map.of("item", "cake"), Map.class);
            fail("wrote through a read-only connector");
        }
        catch (ServiceException e)
        {
            // index("o2") returning false shows the refused persist left nothing behind.
            assertFalse(orders.index("o2"));
        }
    }
}

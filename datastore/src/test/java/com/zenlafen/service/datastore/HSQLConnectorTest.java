/*
 * Tests the HSQLDB connector. A fresh server with only that connector starts before each test and
 * stops after it, and each test uses a new database name, so no data carries over between tests.
 * One test covers map storage and removal of the database files, and one covers key order and
 * matching by prefix and suffix. Another keeps blobs in the file store. The startup test builds a
 * bare DataStoreService without a server and checks each configuration it refuses.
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
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.service.datastore.impl.DataStoreService;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import static com.zenlafen.service.datastore.DataStores.keys;
import static com.zenlafen.service.datastore.DataStores.list;
import static com.zenlafen.service.datastore.DataStores.map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HSQLConnectorTest
{
    private final DataStores    m_stores    = new DataStores();
    private IDataStoreService   m_service;
    private String              m_name;

    @Before
    public void start() throws Exception
    {
        m_service = m_stores.start(DataStores.HSQLDB);
        // Gives "db" followed by the first eight hex digits of a UUID with its dashes removed.
        m_name = "db" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    @After
    public void stop()
    {
        m_stores.stop();
    }

    @Test
    public void storesMapsThroughThePrimaryAndRemovesTheDatabaseFiles() throws Exception
    {
        IDatabase database = m_service.createDatabase(m_name, null, null);
        ICollection orders = database.createCollection("orders");
        orders.persist("o1", map("item", "tea", "count", 2), Map.class);
        assertEquals(map("item", "tea", "count", 2), orders.find("o1"));
        // Merging a map that holds only item replaces the stored map: count is gone afterwards.
        orders.merge("o1", map("item", "coffee"), Map.class);
        assertEquals(map("item", "coffee"), orders.find("o1"));
        assertTrue(orders.index("o1"));
        assertTrue(orders.remove("o1"));
        assertFalse(orders.index("o1"));
        assertNull(orders.find("o1"));

        assertEquals(database, m_service.findDatabase(m_name, null, null));
        assertEquals(orders, database.findCollection("orders"));
        // scan reports one entry here, since orders is the only collection created.
        assertEquals(1, database.scan().size());
        assertTrue(database.removeCollection("orders"));
        assertNull(database.findCollection("orders"));
        // The database files sit in a directory under hsqldb named after the upper-cased database
        // name, and removeDatabase deletes that directory.
        File files = new File("hsqldb", m_name.toUpperCase());
        assertTrue(files.isDirectory());
        assertTrue(m_service.removeDatabase(m_name, null, null));
        assertFalse(files.exists());
        assertNull(m_service.findDatabase(m_name, null, null));
    }

    @Test
    public void refusesToStartWithoutExactlyOnePrimaryOrWithBadConnectors()
    {
        String hsql = DataStores.HSQLDB;
        String secondary = hsql.replace("\"order\":\"1\"", "\"order\":\"2\"").replace("\"isPrimary\":\"true\"", "\"isPrimary\":\"false\"");
        // Expected refusals: no connectors at all; one inactive connector (0 primaries, 0 active);
        // only a secondary (0, 1); two primaries (2, 2); two connectors with the same type and
        // order; a className that is not a connector, which fails its cast; and a secondary whose
        // driver class cannot be loaded.
        refused("No connectors found");
        refused("Invalid number of primaries[0] or active[0]", hsql.replace("\"doActivate\":\"true\"", "\"doActivate\":\"false\""));
        refused("Invalid number of primaries[0] or active[1]", secondary);
        refused("Invalid number of primaries[2] or active[2]", hsql, hsql.replace("\"order\":\"1\"", "\"order\":\"2\""));
        refused("Duplicate key type[hsqldb] order[1]", hsql, secondary.replace("\"order\":\"2\"", "\"order\":\"1\""));
        refused("cannot be cast", hsql.replace("api.hsqldb.HSQLConnector", "impl.DataStoreConfiguration"));
        refused("no.such.Driver", hsql, secondary.replace("\"hsqldb\"", "\"mysql\"").replace("hsqldb.HSQLConnector\"", "mysql.MSConnector\",\"driver\":\"no.such.Driver\""));
    }

    private void refused(String why, String... connectors)
    {
        Properties properties = new Properties();
        properties.setProperty("com.zenlafen.service.datastore.configuration", "{\"connectorConfigurations\":[" + String.join(",", connectors) + "]}");
        try
        {
            new DataStoreService().start(new ZenlaFenContext(properties));
            fail("started with " + why);
        }
        catch (ServiceException e)
        {
            // Passes the message as the assertion text, so a failure shows what the service
            // actually said.
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }

    @Test
    public void findsByStemAndListsKeyValuesInKeyOrder() throws Exception
    {
        ICollection items = m_service.createDatabase(m_name, null, null).createCollection("items");
        // The keys go in out of order, so the findKV check below proves the sorting.
        for (String key : new String[] {"b:2", "a:1", "b:1", "c:b"}) items.persist(key, map("key", key), Map.class);
        assertEquals(2, list(items.find("b:", true)).size());
        // Suffix matching of ":b" finds only c:b.
        assertEquals(List.of(map("key", "c:b")), list(items.find(":b", false)));
        assertEquals(List.of("a:1", "b:1", "b:2", "c:b"), keys(items.findKV("", true, null)));
        IIdCursor ids = items.index("b", true);
        int count = 0;
        while (ids.hasNext()) assertTrue(ids.next().startsWith("b") && ++count > 0);
        assertEquals(2, count);
        assertEquals(4, list(items.find()).size());
        // Given a set of keys, find returns a key-value cursor over those keys.
        assertEquals(2, keys(items.find(java.util.Set.of("a:1", "c:b"))).size());
    }

    @Test
    public void keepsBlobsInTheFileStore() throws Exception
    {
        ICollection blobs = m_service.createDatabase(m_name, null, null).createCollection("blobs");
        File source = File.createTempFile("blob", ".bin");
        Files.write(source.toPath(), new byte[] {1, 2, 3, 4, 5});
        // persist copies the file and returns the copy's URI, which lies under blobs/system/
        // followed by the database name.
        URI stored = blobs.persist("b1", source.toURI(), true);
        assertTrue(new File(stored).getPath().contains(new File("blobs", "system" + File.separator + m_name).getPath()));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, blobs.findBlobStream("b1").readAllBytes());
        IStreamWithLength stream = blobs.findStreamWithLength("b1");
        assertEquals(5, stream.getLength());
        // The test opened this stream, so it closes it.
        stream.getStream().close();
        assertEquals(5, blobs.getStreamWithLengthFromURI(stored).getLength());
        blobs.removeBlob("b1");
        // removeBlob deletes the stored copy, and find for its key then answers null.
        assertFalse(new File(stored).exists());
        assertNull(blobs.find("b1"));
    }
}

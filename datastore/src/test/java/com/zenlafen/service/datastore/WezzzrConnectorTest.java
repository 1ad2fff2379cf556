/*
 * Tests the file-based connector configured by WEZZZR, whose objects are expected to appear as
 * files under the deploy directory. The first test runs a full cycle through one service: persist,
 * merge, key searches, blobs and removal of objects, the collection and the database. The second
 * test opens a second, read-only connector over the same store and checks that it cannot remove
 * objects. stop() shuts down whatever stores the test started.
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
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.MySQLConnectorTest.Order;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import static com.zenlafen.service.datastore.DataStores.keys;
import static com.zenlafen.service.datastore.DataStores.list;
import static com.zenlafen.service.datastore.DataStores.map;

import org.junit.After;
import org.junit.Test;

public class WezzzrConnectorTest
{
    private static final String WEZZZR  = "{\"type\":\"wezzzr\",\"order\":\"1\",\"className\":\"com.zenlafen.service.datastore.api.wezzzr.WZConnector\","
                                        + "\"doActivate\":\"true\",\"isPrimary\":\"true\",\"permission\":\"rw\",\"uri\":\"wezzzr\"}";

    private final DataStores    m_stores    = new DataStores();
    /**
     * The first 8 characters of a UUID string are the hex digits before its first dash, so no dash
     * removal is needed here.
     */
    private final String        m_name      = "db" + UUID.randomUUID().toString().substring(0, 8);

    @After
    public void stop()
    {
        m_stores.stop();
    }

    @Test
    public void keepsObjectsAsFilesUnderTheDeployDirectory() throws Exception
    {
        IDataStoreService service = m_stores.start(WEZZZR);
        IDatabase database = service.createDatabase(m_name, null, null);
        ICollection orders = database.createCollection("orders");
        orders.persist("shop:o1", new Order("tea", 2), Order.class);
        orders.persist("shop:o2", Map.of("item", "cake"), Map.class);
        // The folder path is built from the connector's uri, then the database name, then the
        // collection name.
        File folder = new File(System.getProperty("com.zenlafen.system.deploy.directory"), "wezzzr/" + m_name + "/orders");
        // Expects one file per stored object: two persists, two entries.
        assertEquals(2, folder.list().length);
        assertEquals("tea", ((Order) orders.find("shop:o1")).getItem());
        orders.merge("shop:o1", new Order("coffee", 3), Order.class);
        assertEquals(3, ((Order) orders.find("shop:o1")).getCount());
        assertEquals(2, list(orders.find("shop:", true)).size());
        assertEquals(1, list(orders.find(":o2", false)).size());
        assertEquals(2, list(orders.contains("p:o")).size());
        // index reports whether a key is present; shop:o2 was persisted above.
        assertTrue(orders.index("shop:o2"));

        File source = File.createTempFile("blob", ".bin");
        Files.write(source.toPath(), new byte[] {4, 2});
        orders.persist("blob", source.toURI(), true);
        assertArrayEquals(new byte[] {4, 2}, orders.findBlobStream("blob").readAllBytes());
        // /proc/self/fd lists this process's open file descriptors, so this check needs a system
        // that provides that directory.
        int open = new File("/proc/self/fd").list().length;
        for (int ix = 0; ix < 10; ix++) assertEquals(2, orders.findStreamWithLength("blob").getLength());
        // Ten calls may add at most four descriptors; a call that kept its stream open would add
        // ten.
        assertTrue(new File("/proc/self/fd").list().length < open + 5);
        orders.removeBlob("blob");

        assertTrue(orders.remove("shop:o2"));
        assertNull(orders.find("shop:o2"));
        assertEquals(1, database.scan().size());
        assertTrue(database.removeCollection("orders"));
        assertNull(database.findCollection("orders"));
        assertTrue(service.removeDatabase(m_name, null, null));
        assertNull(service.findDatabase(m_name, null, null));
    }

    @Test
    public void refusesWritesThroughAReadOnlyConnector() throws Exception
    {
        // The same store is configured twice; the copy with order 2 is non-primary and "ro", so
        // writes through it must fail.
        IDataStoreService service = m_stores.start(WEZZZR, WEZZZR.replace("\"order\":\"1\"", "\"order\":\"2\"").replace("\"isPrimary\":\"true\"", "\"isPrimary\":\"false\"").replace("\"rw\"", "\"ro\""));
        service.createDatabase(m_name, null, null).createCollection("orders").persist("o1", Map.of("item", "tea"), Map.class);
        ICollection readOnly = service.getConnector("wezzzr", 2).findDatabase(m_name, null, null).findCollection("orders");
        assertEquals(Map.of("item", "tea"), readOnly.find("o1"));
        try
        {
            readOnly.remove("o1");
            fail("removed through a read-only connector");
        }
        catch (ServiceException e)
        {
            // The object must survive the refused remove.
            assertFalse(readOnly.find("o1") == null);
        }
    }
}

/*
 * Tests the Cloudant connector against a CloudantServer run in this JVM, which serves the user and
 * password that the connector is configured with; blobs go to the file store under blobs. The
 * server starts before the service and stops after it. Each test creates its own database with a
 * random suffix, so the tests share no documents. The first test covers the whole life of a
 * collection, from persist and merge to blobs and removal. The second checks the answer for a
 * missing key and the refusal of a duplicate.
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
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.stubs.cloudant.CloudantServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.zenlafen.service.datastore.DataStores.keys;
import static com.zenlafen.service.datastore.DataStores.list;
import static com.zenlafen.service.datastore.DataStores.map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in its own JVM (see the pom), whose hosts file and trust store point testuser.cloudant.com
 * at the stand-in, and whose default charset is not UTF-8.
 */
public class CloudantConnectorTest
{
    private static final DataStores     STORES  = new DataStores();
    private static CloudantServer       c_cloudant;
    private static IDataStoreService    c_service;

    @BeforeClass
    public static void start() throws Exception
    {
        c_cloudant = new CloudantServer(new File("cloudant"), "testuser", "secret");
        c_service = STORES.start("{\"type\":\"cloudant\",\"order\":\"1\",\"className\":\"com.zenlafen.service.datastore.api.cloudant.CLConnector\","
                + "\"doActivate\":\"true\",\"isPrimary\":\"true\",\"permission\":\"rw\",\"userName\":\"testuser\",\"password\":\"secret\","
                + "\"blobStore\":\"file\",\"blobUri\":\"blobs\"}");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        STORES.stop();
        c_cloudant.stop();
    }

    @Test
    public void keepsDocumentsInTheService() throws Exception
    {
        // The name has upper-case letters and a dot. The second test uses a lower-case name with
        // neither.
        String name = "Shop." + UUID.randomUUID().toString().substring(0, 8);
        IDatabase database = c_service.createDatabase(name, null, null);
        ICollection orders = database.createCollection("orders");
        orders.persist("a/1", map("item", "tea", "count", 2), Map.class);
        orders.persist("a/2", map("item", "cake", "count", 5), Map.class);
        orders.persist("b/1", map("item", "jam", "count", 1), Map.class);
        assertEquals(map("item", "tea", "count", 2), orders.find("a/1"));
        // The non-ASCII value has to survive the round trip even though the default charset here
        // is not UTF-8. Encoding that depends on the default charset would change the value.
        orders.merge("a/1", map("item", "caf\u00e9", "count", 3), Map.class);
        assertEquals(map("item", "caf\u00e9", "count", 3), orders.find("a/1"));
        IObjectCursor stem = orders.find("a/", true);
        // The prefix "a/" matches exactly a/1 and a/2, so the cursor yields two documents and then
        // ends.
        assertTrue(stem.hasNext() && stem.next() != null && stem.hasNext() && stem.next() != null && !stem.hasNext());
        // An empty prefix matches every key, and findKV returns the keys in key order.
        assertEquals(List.of("a/1", "a/2", "b/1"), keys(orders.findKV("", true, null)));
        // Only b/1 starts with "b", so the cursor yields one key.
        IIdCursor ids = orders.index("b", true);
        assertTrue(ids.hasNext() && ids.next().equals("b/1") && !ids.hasNext());
        assertTrue(orders.index("a/2"));
        assertEquals(List.of("a/1", "a/2", "b/1"), keys(orders.dumpCollection()));

        File source = File.createTempFile("blob", ".bin");
        Files.write(source.toPath(), new byte[] {3, 1, 4});
        orders.persist("blob", source.toURI(), true);
        assertArrayEquals(new byte[] {3, 1, 4}, orders.findBlobStream("blob").readAllBytes());
        orders.removeBlob("blob");
        // After removeBlob, a plain find on the blob's key answers null.
        assertNull(orders.find("blob"));

        assertTrue(orders.remove("a/2"));
        assertFalse(orders.index("a/2"));
        // Removes the collection, then the database, and checks each removal.
        assertTrue(database.removeCollection("orders"));
        assertNull(database.findCollection("orders"));
        assertTrue(c_service.removeDatabase(name, null, null));
    }

    @Test
    public void answersNullForAMissingKeyAndRefusesADuplicate() throws Exception
    {
        ICollection orders = c_service.createDatabase("shop" + UUID.randomUUID().toString().substring(0, 8), null, null).createCollection("orders");
        assertNull(orders.find("missing"));
        orders.persist("o1", map("item", "tea"), Map.class);
        try
        {
            // persist does not overwrite, unlike merge. A second persist of an existing key
            // throws, and the first value stays in place.
            orders.persist("o1", map("item", "cake"), Map.class);
            fail("stored a duplicate key");
        }
        catch (ServiceException e)
        {
            assertEquals(map("item", "tea"), orders.find("o1"));
        }
    }
}

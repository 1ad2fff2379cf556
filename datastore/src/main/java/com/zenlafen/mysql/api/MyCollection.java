/*
 * Stores keyed objects in one MySQL table, where each row holds an id, the stored class name, and
 * the object as Jackson JSON or a blob URI. Every read goes through select, which opens a new
 * connection from MyDriver, runs one prepared query ordered by id and turns every row into a
 * MyBasicObject before any cursor is built. Writes go through update in the same way. Key stems
 * become LIKE patterns only after escape, so wildcard characters in a stem match literally. The
 * blob methods pass the stored URI to BlobSaver together with the driver's blob store and
 * credentials.
 */
package com.zenlafen.mysql.api;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.BlobSaver;
import com.zenlafen.service.datastore.api.hsqldb.HSQLKeyValueCursor;

import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of key, class name and JSON value (or blob URI); every object comes back as the class
 * it was stored with.
 */
public class MyCollection
{
    /**
     * The column order here fixes the indexes 1 to 4 that select reads back into MyBasicObject.
     */
    private static final String     SELECT      = "SELECT id, class_name, value, uri FROM ";

    private final MyDatabase        m_database;
    private final String            m_collectionName;

    MyCollection(MyDatabase database, String collectionName)
    {
        m_database = database;
        m_collectionName = collectionName;
    }

    public String getCollectionName()
    {
        return m_collectionName;
    }

    public MyObjectCursor find() throws SQLException
    {
        return new MyObjectCursor(select("", null));
    }

    /**
     * Objects whose key starts (or, with startsWith false, ends) with stem.
     */
    public MyObjectCursor find(String stem, boolean startsWith) throws SQLException
    {
        return new MyObjectCursor(select(" WHERE id LIKE ?", like(stem, startsWith)));
    }

    /**
     * Matches the stem anywhere in the key. For stem a_b the pattern is %a\_b%, so the underscore
     * matches only an underscore.
     */
    public MyObjectCursor contains(String stem) throws SQLException
    {
        return new MyObjectCursor(select(" WHERE id LIKE ?", "%" + escape(stem) + "%"));
    }

    /**
     * Null when there is no such key.
     */
    public Object find(String id) throws SQLException
    {
        MyBasicObject object = get(id);
        return (object == null) ? null : object.toObject();
    }

    /**
     * Works like find(stem, startsWith), but the values come out as Maps through toMap, and any
     * failure, SQL or JSON, is wrapped in MyCollectionException.
     */
    public IKeyValueCursor findKV(String stem, boolean startsWith) throws MyCollectionException
    {
        try
        {
            return toKeyValueCursor(select(" WHERE id LIKE ?", like(stem, startsWith)));
        }
        catch (Exception e)
        {
            throw new MyCollectionException(e);
        }
    }

    public MyIdCursor index() throws SQLException
    {
        return new MyIdCursor(select("", null));
    }

    public MyIdCursor index(String stem, boolean startsWith) throws SQLException
    {
        return new MyIdCursor(select(" WHERE id LIKE ?", like(stem, startsWith)));
    }

    public boolean index(String id) throws SQLException
    {
        return get(id) != null;
    }

    /**
     * Throws on a key that is already stored.
     */
    public boolean persist(String id, Object object, Class<?> classInstance) throws Exception
    {
        // A plain INSERT, so the id primary key made by createCollection is what rejects a
        // duplicate. The uri column is bound as null, and a single inserted row gives true.
        return update("INSERT INTO " + table() + " (id, class_name, value, uri) VALUES (?, ?, ?, ?)",
                id, classInstance.getName(), MyBasicObject.MAPPER.writeValueAsString(object), null) > 0;
    }

    /**
     * Stores the object in place of whatever the key held.
     */
    public boolean merge(String id, Object object, Class<?> classInstance) throws Exception
    {
        // MySQL REPLACE deletes any row with the same id and then inserts, so a former blob URI is
        // cleared. It reports 2 affected rows for a replaced row and 1 for a new one, and both
        // give true.
        return update("REPLACE INTO " + table() + " (id, class_name, value, uri) VALUES (?, ?, ?, ?)",
                id, classInstance.getName(), MyBasicObject.MAPPER.writeValueAsString(object), null) > 0;
    }

    public boolean remove(String id) throws SQLException
    {
        // False when no row had that id; unlike removeBlob, this leaves any blob the row pointed
        // at in the store.
        return update("DELETE FROM " + table() + " WHERE id = ?", id) > 0;
    }

    /**
     * Every row as a key and a Map value, converted the same way as in findKV, but exceptions are
     * thrown as they are rather than wrapped.
     */
    public IKeyValueCursor dumpCollection() throws Exception
    {
        return toKeyValueCursor(select("", null));
    }

    /**
     * Copies the blob into the blob store, when one is configured, and records its URI.
     */
    public URI persist(String id, URI blobUri) throws Exception
    {
        MyDriver driver = m_database.m_driver;
        // With no blob URI configured, nothing is copied and the caller's URI is recorded as it
        // is.
        if (driver.m_blobUri != null)
        {
            // a schema name has no dot, so every database is a context of the system domain
            blobUri = BlobSaver.saveBlobStream("system", m_database.getDatabaseName(),
                    driver.m_blobUri, driver.m_blobStore, driver.m_blobCredentials, blobUri, "application/octet-stream");
        }
        // The row has no class name or value, which is why MyBasicObject.toObject later returns it
        // as a map holding only the uri.
        update("INSERT INTO " + table() + " (id, class_name, value, uri) VALUES (?, ?, ?, ?)", id, null, null, blobUri.toString());
        // The URI the row records, which is the blob store's copy when one was made above.
        return blobUri;
    }

    /**
     * Null when there is no such key.
     */
    public InputStream findBlobStream(String id) throws Exception
    {
        IStreamWithLength stream = findStreamWithLength(id);
        return (stream == null) ? null : stream.getStream();
    }

    public IStreamWithLength findStreamWithLength(String id) throws Exception
    {
        MyBasicObject object = get(id);
        // Only rows written by persist(id, uri) carry a URI; for an object row getUri is null and
        // URI.create throws.
        return (object == null) ? null : findStreamWithLength(URI.create(object.getUri()));
    }

    public IStreamWithLength findStreamWithLength(URI uri) throws Exception
    {
        // Reads straight from the blob store by URI, with no table lookup.
        return BlobSaver.findBlobStreamWithLength(m_database.m_driver.m_blobStore, uri.toString());
    }

    public void removeBlob(String id) throws Exception
    {
        MyBasicObject object = get(id);
        if (object == null) return;
        // The blob is removed before the row, so if BlobSaver throws, the row stays and still
        // points at the blob.
        BlobSaver.removeBlob(m_database.m_driver.m_blobStore, object.getUri(), m_database.m_driver.m_blobCredentials);
        remove(id);
    }

    /**
     * Reuses select with an exact id match; the primary key allows at most one row.
     */
    private MyBasicObject get(String id) throws SQLException
    {
        List<MyBasicObject> objects = select(" WHERE id = ?", id);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * where is appended to fixed SQL and holds at most one placeholder, which is bound from
     * parameter. Connection, statement and result set all close before this returns, so the list
     * is the whole result.
     */
    private List<MyBasicObject> select(String where, String parameter) throws SQLException
    {
        List<MyBasicObject> objects = new ArrayList<MyBasicObject>();
        try (Connection connection = m_database.m_driver.getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT + table() + where + " ORDER BY id"))
        {
            // A null parameter means where has no placeholder, as in the full-table reads that
            // pass an empty where.
            if (parameter != null) statement.setString(1, parameter);
            try (ResultSet resultSet = statement.executeQuery())
            {
                while (resultSet.next())
                {
                    objects.add(new MyBasicObject(resultSet.getString(1), resultSet.getString(2), resultSet.getString(3), resultSet.getString(4)));
                }
            }
        }
        return objects;
    }

    private int update(String sql, String... parameters) throws SQLException
    {
        try (Connection connection = m_database.m_driver.getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
        {
            // JDBC parameters count from 1, so parameters[0] binds to the first ?.
            for (int ix = 0; ix < parameters.length; ix++) statement.setString(ix + 1, parameters[ix]);
            return statement.executeUpdate();
        }
    }

    private IKeyValueCursor toKeyValueCursor(List<MyBasicObject> objects) throws Exception
    {
        HSQLKeyValueCursor cursor = new HSQLKeyValueCursor();
        // toMap parses each value as a Map, so the stored class is never loaded here; blob rows
        // come out as the map holding the uri.
        for (MyBasicObject object : objects) cursor.add(new KeyValueObject(object.getId(), object.toMap(), null));
        return cursor;
    }

    private String table()
    {
        return m_database.table(m_collectionName);
    }

    private static String like(String stem, boolean startsWith)
    {
        // Example: stem ab gives ab% when startsWith is true and %ab when it is false.
        return startsWith ? escape(stem) + "%" : "%" + escape(stem);
    }

    private static String escape(String stem)
    {
        // Backslashes are doubled first; doing that later would also double the ones just added
        // before % and _. Example: 50%_x becomes 50\%\_x.
        return stem.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}

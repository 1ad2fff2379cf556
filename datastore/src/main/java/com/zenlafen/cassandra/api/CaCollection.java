package com.zenlafen.cassandra.api;

import com.datastax.oss.driver.api.core.cql.Row;
import com.zenlafen.mysql.api.MyBasicObject;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A table of id, class name, JSON value and blob URI; objects come back as the class they were
 * stored with. Stems are matched here, over every row: a key has no LIKE in Cassandra.
 */
public class CaCollection
{
    /**
     * One mapper is shared by every collection, and ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper   MAPPER      = new ObjectMapper();

    private final CaDatabase            m_database;
    private final String                m_collectionName;

    CaCollection(CaDatabase database, String collectionName)
    {
        m_database = database;
        m_collectionName = collectionName;
    }

    public String getCollectionName()
    {
        return m_collectionName;
    }

    public CaObjectCursor find()
    {
        // Returns every row, ordered by key.
        return new CaObjectCursor(select(id -> true));
    }

    /**
     * Objects whose key starts (or, with startsWith false, ends) with stem.
     */
    public CaObjectCursor find(String stem, boolean startsWith)
    {
        // Every row is read and tested here. An empty stem matches every key.
        return new CaObjectCursor(select(id -> startsWith ? id.startsWith(stem) : id.endsWith(stem)));
    }

    /**
     * Null when there is no such key.
     */
    public Object find(String id)
    {
        MyBasicObject object = get(id);
        return (object == null) ? null : object.toObject();
    }

    public CaIdCursor index()
    {
        return new CaIdCursor(select(id -> true));
    }

    public boolean index(String id)
    {
        return get(id) != null;
    }

    /**
     * Throws on a key that is already stored.
     */
    public boolean persist(String id, Object object, Class<?> classInstance) throws Exception
    {
        // IF NOT EXISTS makes this a lightweight transaction. wasApplied is false when the key is
        // already there.
        boolean applied = m_database.m_driver.m_session.execute("INSERT INTO " + table() + " (id, class_name, value) VALUES (?, ?, ?) IF NOT EXISTS",
                id, classInstance.getName(), MAPPER.writeValueAsString(object)).wasApplied();
        if (!applied) throw new IllegalStateException("duplicate key[" + id + "]");
        return true;
    }

    /**
     * Stores the object in place of whatever the key held.
     */
    public boolean merge(String id, Object object, Class<?> classInstance) throws Exception
    {
        // uri is written as null so that a blob reference from an earlier write of this key does
        // not survive. An INSERT keeps any column it does not name.
        m_database.m_driver.m_session.execute("INSERT INTO " + table() + " (id, class_name, value, uri) VALUES (?, ?, ?, null)",
                id, classInstance.getName(), MAPPER.writeValueAsString(object));
        return true;
    }

    public boolean remove(String id)
    {
        // The key is read first so a missing key returns false, because DELETE reports no count of
        // rows removed.
        if (get(id) == null) return false;
        m_database.m_driver.m_session.execute("DELETE FROM " + table() + " WHERE id = ?", id);
        return true;
    }

    /**
     * Stores the reference only: the blob stays where the URI points.
     */
    public boolean persist(String id, URI uri)
    {
        // On a new key, class_name and value stay null, so find yields a map holding only the uri.
        m_database.m_driver.m_session.execute("INSERT INTO " + table() + " (id, uri) VALUES (?, ?)", id, uri.toString());
        return true;
    }

    /**
     * Null when there is no such key.
     */
    public InputStream findBlobStream(String id) throws Exception
    {
        MyBasicObject object = get(id);
        // The stream is opened through java.net.URL, so the stored URI needs a scheme URL can
        // read. The caller closes the stream.
        return (object == null) ? null : URI.create(object.getUri()).toURL().openStream();
    }

    private MyBasicObject get(String id)
    {
        Row row = m_database.m_driver.m_session.execute("SELECT id, class_name, value, uri FROM " + table() + " WHERE id = ?", id).one();
        return (row == null) ? null : new MyBasicObject(row.getString(0), row.getString(1), row.getString(2), row.getString(3));
    }

    private List<MyBasicObject> select(Predicate<String> filter)
    {
        List<MyBasicObject> objects = new ArrayList<MyBasicObject>();
        // This is a full table scan, so its cost grows with the table, not with the number of
        // matches.
        for (Row row : m_database.m_driver.m_session.execute("SELECT id, class_name, value, uri FROM " + table()))
        {
            if (filter.test(row.getString(0))) objects.add(new MyBasicObject(row.getString(0), row.getString(1), row.getString(2), row.getString(3)));
        }
        // Cassandra returns rows in token order. Sorting by key here gives the key order that the
        // MySQL collection gets from ORDER BY id.
        objects.sort((a, b) -> a.getId().compareTo(b.getId()));
        return objects;
    }

    private String table()
    {
        return m_database.table(m_collectionName);
    }
}

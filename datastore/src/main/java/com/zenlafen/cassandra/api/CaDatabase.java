/*
 * Wraps one Cassandra keyspace and sends CQL through the session of the CaDriver that built it. It
 * keeps no state besides the driver and the keyspace name, so every call runs a fresh statement.
 * Table listings and existence checks read system_schema.tables, and table() builds the quoted
 * keyspace.table name that CaCollection also uses for its statements.
 */
package com.zenlafen.cassandra.api;

import com.datastax.oss.driver.api.core.cql.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyspace; each collection is one of its tables.
 */
public class CaDatabase
{
    /**
     * Package-visible so CaCollection can run its statements on m_driver.m_session.
     */
    final CaDriver          m_driver;
    private final String    m_databaseName;

    CaDatabase(CaDriver driver, String databaseName)
    {
        m_driver = driver;
        m_databaseName = databaseName;
    }

    public String getDatabaseName()
    {
        return m_databaseName;
    }

    /**
     * Lists every table of the keyspace as a collection, in the order Cassandra returns them; an
     * unknown keyspace gives an empty list.
     */
    public List<CaCollection> scan()
    {
        List<CaCollection> collections = new ArrayList<CaCollection>();
        for (Row row : m_driver.m_session.execute("SELECT table_name FROM system_schema.tables WHERE keyspace_name = ?", m_databaseName))
        {
            collections.add(new CaCollection(this, row.getString(0)));
        }
        return collections;
    }

    /**
     * Returns the collection, creating its table when it is missing.
     */
    public CaCollection createCollection(String collectionName)
    {
        m_driver.m_session.execute("CREATE TABLE IF NOT EXISTS " + table(collectionName)
                + " (id text PRIMARY KEY, class_name text, value text, uri text)");
        return new CaCollection(this, collectionName);
    }

    /**
     * Null when there is no such table.
     */
    public CaCollection findCollection(String collectionName)
    {
        return indexCollection(collectionName) ? new CaCollection(this, collectionName) : null;
    }

    public boolean indexCollection(String collectionName)
    {
        return m_driver.m_session.execute("SELECT table_name FROM system_schema.tables WHERE keyspace_name = ? AND table_name = ?",
                m_databaseName, collectionName).one() != null;
    }

    public boolean removeCollection(String collectionName)
    {
        // The check runs before the drop so the result says whether a table was there; when none
        // was, the IF EXISTS drop does nothing.
        boolean exists = indexCollection(collectionName);
        m_driver.m_session.execute("DROP TABLE IF EXISTS " + table(collectionName));
        return exists;
    }

    /**
     * Both names go through CaDriver.quote, which throws IllegalArgumentException unless a name
     * has 1 to 48 letters, digits or underscores, so only checked names reach the CQL text.
     */
    String table(String collectionName)
    {
        return CaDriver.quote(m_databaseName) + "." + CaDriver.quote(collectionName);
    }
}

package com.zenlafen.cassandra.api;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;

import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * The Cassandra client: a database is a keyspace of the node at host:port. The last driver built
 * is the process-wide instance().
 */
public class CaDriver
{
    /**
     * volatile, so a driver built on one thread is seen by instance() on other threads.
     */
    private static volatile CaDriver    m_instance  = null;

    final CqlSession                    m_session;

    /**
     * Connects at construction, and the session lives until close(). A non-numeric port throws
     * NumberFormatException.
     */
    public CaDriver(String driver, String host, String port) throws ClassNotFoundException
    {
        // Loading a class by name is optional; a null or empty name skips it.
        if (driver != null && !driver.isEmpty()) Class.forName(driver);
        // schema changes are slow on a small node, so requests may take up to a minute
        m_session = CqlSession.builder()
                .addContactPoint(new InetSocketAddress(host, Integer.parseInt(port)))
                .withLocalDatacenter("datacenter1")
                .withConfigLoader(DriverConfigLoader.programmaticBuilder().withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(60)).build())
                .build();
        // Set only after the session is built, so a failed connect leaves the previous instance in
        // place.
        m_instance = this;
    }

    /**
     * Null until a driver is built.
     */
    public static CaDriver instance()
    {
        return m_instance;
    }

    public void close()
    {
        m_session.close();
    }

    /**
     * Returns the keyspace, creating it when it is missing.
     */
    public CaDatabase createDatabase(String databaseName, String userName, String password)
    {
        // SimpleStrategy with one replica keeps each row on one node. The user name and password
        // are not used here.
        m_session.execute("CREATE KEYSPACE IF NOT EXISTS " + quote(databaseName)
                + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        return new CaDatabase(this, databaseName);
    }

    /**
     * Null when there is no such keyspace.
     */
    public CaDatabase findDatabase(String databaseName, String userName, String password)
    {
        // keyspace_name holds the case-kept name, so this lookup is exact.
        boolean exists = m_session.execute("SELECT keyspace_name FROM system_schema.keyspaces WHERE keyspace_name = ?", databaseName).one() != null;
        return exists ? new CaDatabase(this, databaseName) : null;
    }

    public boolean removeDatabase(String databaseName, String userName, String password)
    {
        // Looked up first, because DROP KEYSPACE IF EXISTS does not report whether it dropped
        // anything.
        boolean exists = findDatabase(databaseName, userName, password) != null;
        m_session.execute("DROP KEYSPACE IF EXISTS " + quote(databaseName));
        return exists;
    }

    /**
     * A keyspace or table name, checked and quoted so its case is kept.
     */
    static String quote(String name)
    {
        // Allows 1 to 48 letters, digits or underscores, so no quote or dot can reach the built
        // CQL.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,48}")) throw new IllegalArgumentException("invalid name[" + name + "]");
        return "\"" + name + "\"";
    }
}

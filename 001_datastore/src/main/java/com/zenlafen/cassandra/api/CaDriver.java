package com.zenlafen.cassandra.api;

/**
 * The Cassandra client; the last one built is the process-wide instance().
 */
public class CaDriver
{
    private static CaDriver m_instance = null;

    public CaDriver(String driver, String host, String port)
    {
        throw new UnsupportedOperationException("Cassandra client not implemented yet");
    }

    public static CaDriver instance()
    {
        return m_instance;
    }

    public void close()
    {
    }

    public CaDatabase createDatabase(String databaseName, String userName, String password)
    {
        throw new UnsupportedOperationException("Cassandra client not implemented yet");
    }

    public CaDatabase findDatabase(String databaseName, String userName, String password)
    {
        throw new UnsupportedOperationException("Cassandra client not implemented yet");
    }

    public boolean removeDatabase(String databaseName, String userName, String password)
    {
        throw new UnsupportedOperationException("Cassandra client not implemented yet");
    }
}

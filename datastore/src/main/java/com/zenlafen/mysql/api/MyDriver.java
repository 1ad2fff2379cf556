/*
 * Connects to one MySQL server with the URL, user and password fixed at construction, and opens a
 * fresh DriverManager connection on every getConnection call. MyDatabase and MyCollection call
 * getConnection for each statement and read the three blob fields when they copy blobs. Creating,
 * finding and dropping a schema each use one connection, and quote checks every name spliced into
 * SQL.
 */
package com.zenlafen.mysql.api;

import com.zenlafen.core.common.interfaces.IDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The MySQL client: a database is a schema of the server at jdbc:mysql://host:port, reached with
 * the configured account.
 */
public class MyDriver implements IDriver
{
    private final String    m_jdbcUri;
    private final String    m_userName;
    private final String    m_password;
    final String            m_blobStore;
    final String            m_blobUri;
    final String            m_blobCredentials;

    /**
     * doTest is parsed with Boolean.parseBoolean, so only "true" in any case opens and closes one
     * connection to fail early at startup; null or anything else skips the check.
     */
    public MyDriver(String host, String port, String userName, String password, String blobStore, String blobUri,
                    String blobCredentials, String minConnections, String maxConnections, String threshold,
                    String doTest, String doPopulateMetadata) throws SQLException
    {
        m_jdbcUri = "jdbc:mysql://" + host + ":" + port;
        m_userName = userName;
        // A null password becomes the empty string before it reaches DriverManager.
        m_password = (password == null) ? "" : password;
        m_blobStore = blobStore;
        m_blobUri = blobUri;
        m_blobCredentials = blobCredentials;
        if (Boolean.parseBoolean(doTest))
        {
            getConnection().close();
        }
    }

    /**
     * Throws when the schema exists already.
     */
    public MyDatabase createDatabase(String databaseName, String userName, String password) throws SQLException
    {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("CREATE DATABASE " + quote(databaseName) + " CHARACTER SET utf8mb4");
        }
        return new MyDatabase(this, databaseName);
    }

    /**
     * Null when there is no such schema.
     */
    public MyDatabase findDatabase(String databaseName, String userName, String password) throws SQLException
    {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?"))
        {
            statement.setString(1, databaseName);
            try (ResultSet resultSet = statement.executeQuery())
            {
                return resultSet.next() ? new MyDatabase(this, databaseName) : null;
            }
        }
    }

    public boolean removeDatabase(String databaseName, String userName, String password) throws SQLException
    {
        // DROP DATABASE has no IF EXISTS, so a missing schema throws SQLException rather than
        // returning false; true is the only value returned.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("DROP DATABASE " + quote(databaseName));
            return true;
        }
    }

    String getJdbcUri()
    {
        return m_jdbcUri;
    }

    /**
     * Each call opens a new connection that the caller must close, as the try-with-resources
     * blocks here do.
     */
    Connection getConnection() throws SQLException
    {
        return DriverManager.getConnection(m_jdbcUri, m_userName, m_password);
    }

    /**
     * A schema or table name, checked and quoted.
     */
    static String quote(String name)
    {
        // Example: orders_2 becomes `orders_2`; a null, empty, dotted or 65-character name throws
        // before any SQL is built.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,64}")) throw new IllegalArgumentException("invalid name[" + name + "]");
        return "`" + name + "`";
    }
}

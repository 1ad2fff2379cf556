/*
 * Wraps one MySQL schema. Each method opens its own connection from MyDriver, runs one statement
 * and closes it, so the object holds only the driver and the schema name. Existence checks and
 * listings read information_schema.TABLES, while table() gives the backquoted schema.table name
 * that every SQL statement in MyCollection is built on.
 */
package com.zenlafen.mysql.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A schema; each collection is one of its tables.
 */
public class MyDatabase
{
    /**
     * Package-visible so MyCollection can reach getConnection and the blob settings through it.
     */
    final MyDriver          m_driver;
    private final String    m_databaseName;

    MyDatabase(MyDriver driver, String databaseName)
    {
        m_driver = driver;
        m_databaseName = databaseName;
    }

    public String getDatabaseName()
    {
        return m_databaseName;
    }

    /**
     * The server's URL, with no trailing slash or parameters.
     */
    public String getJdbcUri() throws SQLException
    {
        return m_driver.getJdbcUri();
    }

    /**
     * Lists the names sorted, as a collection for each table in the schema, including tables that
     * createCollection never made.
     */
    public List<MyCollection> scan() throws SQLException
    {
        List<MyCollection> collections = new ArrayList<MyCollection>();
        try (Connection connection = m_driver.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME"))
        {
            statement.setString(1, m_databaseName);
            try (ResultSet resultSet = statement.executeQuery())
            {
                while (resultSet.next()) collections.add(new MyCollection(this, resultSet.getString(1)));
            }
        }
        return collections;
    }

    public MyCollection createCollection(String collectionName) throws SQLException
    {
        try (Connection connection = m_driver.getConnection(); Statement statement = connection.createStatement())
        {
            // IF NOT EXISTS leaves an existing table as it is, even if its columns differ. With
            // utf8mb4_bin, ids compare byte by byte, so keys that differ only in case stay
            // distinct and LIKE matches case-sensitively.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table(collectionName)
                    + " (id VARCHAR(255) NOT NULL PRIMARY KEY, class_name VARCHAR(512), value LONGTEXT, uri VARCHAR(2048))"
                    + " CHARACTER SET utf8mb4 COLLATE utf8mb4_bin");
        }
        return new MyCollection(this, collectionName);
    }

    /**
     * Null when there is no such table.
     */
    public MyCollection findCollection(String collectionName) throws SQLException
    {
        return indexCollection(collectionName) ? new MyCollection(this, collectionName) : null;
    }

    public boolean indexCollection(String collectionName) throws SQLException
    {
        try (Connection connection = m_driver.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?"))
        {
            statement.setString(1, m_databaseName);
            statement.setString(2, collectionName);
            try (ResultSet resultSet = statement.executeQuery())
            {
                // True as soon as any row comes back.
                return resultSet.next();
            }
        }
    }

    public boolean removeCollection(String collectionName) throws SQLException
    {
        // The check runs first so a missing table returns false; a plain DROP TABLE on a missing
        // table would throw instead.
        if (!indexCollection(collectionName)) return false;
        try (Connection connection = m_driver.getConnection(); Statement statement = connection.createStatement())
        {
            statement.executeUpdate("DROP TABLE " + table(collectionName));
            return true;
        }
    }

    /**
     * Both names pass through MyDriver.quote, which throws IllegalArgumentException unless each
     * has 1 to 64 letters, digits or underscores.
     */
    String table(String collectionName)
    {
        return MyDriver.quote(m_databaseName) + "." + MyDriver.quote(collectionName);
    }
}

// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

import java.io.File;

/**
 * A repository rooted in a directory: one directory per database.
 */
public class WzRepository
{
    private final File  m_root;

    public WzRepository(File root)
    {
        m_root = root;
        m_root.mkdirs();
    }

    /**
     * Returns the database, creating it when it is missing.
     */
    public WzDatabase createDatabase(WzDatabaseResource resource) throws WzException
    {
        File directory = WzDatabase.child(m_root, resource.m_databaseName);
        directory.mkdirs();
        return new WzDatabase(directory);
    }

    public WzDatabase findDatabase(WzDatabaseResource resource) throws WzException
    {
        File directory = WzDatabase.child(m_root, resource.m_databaseName);
        if (!directory.isDirectory()) throw new WzNotFoundException("no database[" + resource.m_databaseName + "]");
        return new WzDatabase(directory);
    }

    /**
     * False when there is no such database.
     */
    public boolean removeDatabase(WzDatabaseResource resource) throws WzException
    {
        return WzDatabase.delete(WzDatabase.child(m_root, resource.m_databaseName));
    }
}

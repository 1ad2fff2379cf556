// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A database directory: one directory per collection.
 */
public class WzDatabase
{
    private final File  m_directory;

    WzDatabase(File directory)
    {
        m_directory = directory;
    }

    public List<WzCollection> scan()
    {
        List<WzCollection> collections = new ArrayList<WzCollection>();
        File[] children = m_directory.listFiles(File::isDirectory);
        if (children != null)
        {
            for (File child : children) collections.add(new WzCollection(child));
        }
        return collections;
    }

    /**
     * Returns the collection, creating it when it is missing.
     */
    public WzCollection createCollection(String collectionName) throws WzException
    {
        File directory = child(m_directory, collectionName);
        directory.mkdirs();
        return new WzCollection(directory);
    }

    public WzCollection findCollection(String collectionName) throws WzException
    {
        File directory = child(m_directory, collectionName);
        if (!directory.isDirectory()) throw new WzNotFoundException("no collection[" + collectionName + "]");
        return new WzCollection(directory);
    }

    /**
     * False when there is no such collection.
     */
    public boolean removeCollection(String collectionName) throws WzException
    {
        return delete(child(m_directory, collectionName));
    }

    static File child(File parent, String name) throws WzException
    {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains(".."))
            throw new WzException("invalid name[" + name + "]");
        return new File(parent, name);
    }

    static boolean delete(File directory)
    {
        if (!directory.isDirectory()) return false;
        File[] children = directory.listFiles();
        for (File child : children)
        {
            if (child.isDirectory()) delete(child);
            else child.delete();
        }
        return directory.delete();
    }
}

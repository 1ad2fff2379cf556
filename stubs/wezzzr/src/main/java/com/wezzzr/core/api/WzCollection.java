// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A collection directory: one JSON file per object, named after its encoded key.
 */
public class WzCollection
{
    static final String     SUFFIX  = ".json";

    private final File      m_directory;

    WzCollection(File directory)
    {
        m_directory = directory;
    }

    public String getCollectionName()
    {
        return m_directory.getName();
    }

    public WzObjectCursor find() throws WzException
    {
        return new WzObjectCursor(objects(id -> true));
    }

    /**
     * Objects whose key starts (or, with startsWith false, ends) with stem.
     */
    public WzObjectCursor find(String stem, boolean startsWith) throws WzException
    {
        return new WzObjectCursor(objects(id -> startsWith ? id.startsWith(stem) : id.endsWith(stem)));
    }

    public WzObjectCursor contains(String stem) throws WzException
    {
        return new WzObjectCursor(objects(id -> id.contains(stem)));
    }

    /**
     * Null when there is no such key.
     */
    public WzBasicObject find(WzId id) throws WzException
    {
        File file = new File(m_directory, id.fileName());
        if (!file.isFile()) return null;
        try
        {
            return WzBasicObject.fromRecord(id, WzBasicObject.MAPPER.readTree(file));
        }
        catch (Exception e)
        {
            throw new WzException("cannot read[" + id.getId() + "]", e);
        }
    }

    public WzIdCursor index()
    {
        return new WzIdCursor(ids(id -> true));
    }

    public WzIdCursor index(String stem, boolean startsWith)
    {
        return new WzIdCursor(ids(id -> startsWith ? id.startsWith(stem) : id.endsWith(stem)));
    }

    public boolean index(WzId id)
    {
        return new File(m_directory, id.fileName()).isFile();
    }

    /**
     * Throws when the key is stored already.
     */
    public WzBasicObject persist(WzBasicObject object) throws WzException
    {
        if (index(object.getId())) throw new WzException("duplicate key[" + object.getId().getId() + "]");
        return merge(object);
    }

    /**
     * Stores the object in place of whatever its key held.
     */
    public WzBasicObject merge(WzBasicObject object) throws WzException
    {
        try
        {
            File temp = File.createTempFile("wezzzr", ".tmp", m_directory);
            WzBasicObject.MAPPER.writeValue(temp, object.toRecord());
            Files.move(temp.toPath(), new File(m_directory, object.getId().fileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return object;
        }
        catch (Exception e)
        {
            throw new WzException("cannot write[" + object.getId().getId() + "]", e);
        }
    }

    /**
     * False when there is no such key.
     */
    public boolean remove(WzId id) throws WzException
    {
        return new File(m_directory, id.fileName()).delete();
    }

    private List<WzId> ids(Predicate<String> filter)
    {
        List<WzId> ids = new ArrayList<WzId>();
        String[] names = m_directory.list((directory, name) -> name.endsWith(SUFFIX));
        if (names == null) return ids;
        java.util.Arrays.sort(names);
        for (String name : names)
        {
            WzId id = WzId.fromFileName(name);
            if (filter.test(id.getId())) ids.add(id);
        }
        return ids;
    }

    private List<WzBasicObject> objects(Predicate<String> filter) throws WzException
    {
        List<WzBasicObject> objects = new ArrayList<WzBasicObject>();
        for (WzId id : ids(filter)) objects.add(find(id));
        return objects;
    }
}

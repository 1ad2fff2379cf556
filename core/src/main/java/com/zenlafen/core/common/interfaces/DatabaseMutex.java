package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.util.HashMap;
import java.util.Map;

/**
 * A non-blocking try-lock shared by every server of a database: a record named after the mutex in
 * the database's "__mutex" collection. A record older than its timeout (seconds) is taken over.
 */
public class DatabaseMutex
{
    private static final String     MUTEX_COLLECTION    = "__mutex";
    private static final String     KEY_CREATED         = "created";

    /**
     * True only when this call wrote the record. False while an unexpired record exists or another
     * server wrote first. Timeout is in seconds: with 30, a record becomes takeable after 30000
     * ms.
     */
    public static boolean createMutex(IDatabase database, String name, long timeout) throws ServiceException
    {
        ICollection collection = getCollection(database);
        Object held = collection.find(name);
        if (held instanceof Map)
        {
            Object created = ((Map<?, ?>) held).get(KEY_CREATED);
            // A record without a numeric created time counts as expired and is removed.
            if (created instanceof Number && System.currentTimeMillis() - ((Number) created).longValue() < timeout * 1000) return false;
            collection.remove(name);
        }
        Map<String, Object> record = new HashMap<String, Object>();
        record.put(KEY_CREATED, System.currentTimeMillis());
        try
        {
            collection.persist(name, record, Map.class, true);
            return true;
        }
        catch (ServiceException e)
        {
            // another server created the record first
            return false;
        }
    }

    /**
     * Removes the record whichever server created it.
     */
    public static boolean removeMutex(IDatabase database, String name) throws ServiceException
    {
        return getCollection(database).remove(name);
    }

    private static ICollection getCollection(IDatabase database) throws ServiceException
    {
        ICollection collection = database.findCollection(MUTEX_COLLECTION);
        return (collection != null) ? collection : database.createCollection(MUTEX_COLLECTION);
    }
}

/*
 * Declares the operations on a keyed collection: reading one object by id, cursors over all
 * objects or those matched by an id stem or a query, id-only index cursors, writing by persist and
 * merge, removing, and storing blobs by URI and stream. The overloads are grouped by what they
 * return: IObjectCursor yields values, IKeyValueCursor yields key-value entries and IIdCursor
 * yields ids.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.io.InputStream;
import java.net.URI;
import java.util.Set;

/**
 * A named set of objects in a database, kept by key, with blobs kept by reference.
 */
public interface ICollection
{
    boolean isAvailable() throws ServiceException;
    void markStale();
    String getCollectionName();
    IObjectCursor find() throws ServiceException;
    IObjectCursor find(String stem, boolean startsWith) throws ServiceException;
    IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException;
    IObjectCursor contains(String stem) throws ServiceException;
    /**
     * DatabaseMutex reads the result as a Map and takes its "created" number; any other result
     * counts as no record.
     */
    Object find(String id) throws ServiceException;
    IKeyValueCursor find(Set<String> ids) throws ServiceException;
    IIdCursor index() throws ServiceException;
    IIdCursor index(String stem, boolean startsWith) throws ServiceException;
    boolean index(String id) throws ServiceException;
    Object persist(String id, Object object, Class<?> classInstance) throws ServiceException;
    /**
     * DatabaseMutex passes true for checkUnique and treats a ServiceException from this call as
     * another server having written the record first.
     */
    Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException;
    Object merge(String id, Object object, Class<?> classInstance) throws ServiceException;
    /**
     * DatabaseMutex.removeMutex returns this boolean to its own caller unchanged.
     */
    boolean remove(String id) throws ServiceException;
    boolean remove(String id, String type) throws ServiceException;
    IKeyValueCursor dumpCollection() throws ServiceException;
    boolean isQueryCapable() throws ServiceException;
    IKeyValueCursor query(IQuery query) throws ServiceException;
    ICollectionType getCollectionType();
    void setCollectionType(ICollectionType cType);
    URI persist(String id, URI blobUri, boolean saveToRepo) throws ServiceException;
    InputStream findBlobStream(String id) throws ServiceException;
    IStreamWithLength findStreamWithLength(String id) throws ServiceException;
    IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException;
    void removeBlob(String id) throws ServiceException;
    void removeBlob(String id, boolean removeFromRepo) throws ServiceException;
}

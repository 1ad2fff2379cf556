/*
 * Adapts a Cassandra CaCollection to the platform's ICollection interface and tags it with the
 * permission string passed down from its database. Reads delegate to the wrapped collection and
 * wrap its cursors in CAObjectCursor or CAIdCursor. Writes first require the permission to equal
 * "rw", ignoring case. An exception from the wrapped collection is logged with its stack trace and
 * rethrown as a ServiceException that carries only the message. Several operations throw at once,
 * some as ServiceException and some as unchecked RuntimeException, which callers catching only
 * ServiceException will not intercept.
 */
package com.zenlafen.service.datastore.api.cassandra;

import com.zenlafen.cassandra.api.CaCollection;
import com.zenlafen.cassandra.api.CaIdCursor;
import com.zenlafen.cassandra.api.CaObjectCursor;
import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;

import java.io.InputStream;
import java.net.URI;
import java.util.Set;

public class CACollection implements ICollection {
    private CaCollection m_collection = null;
    /**
     * The permission is compared with ConnectorConfiguration.RW before every write. "RW" or "rw"
     * permit writes, while "ro" makes persist, merge and remove throw.
     */
    private String m_permission = null;

    /**
     * Only the two-argument constructor is public, so outside code must supply both the wrapped
     * collection and the permission.
     */
    private CACollection() {
        super();
    }

    public CACollection(final CaCollection collection, final String permission) {
        m_collection = collection;
        m_permission = permission;
    }

    /**
     * Availability is reported unconditionally, without contacting the store.
     */
    public boolean isAvailable() throws ServiceException {
        return true;
    }

    public void markStale() {
        // Cassandra collection isn't cached, so no point in marking stale...
    }

    public String getCollectionName() {
        return m_collection.getCollectionName();
    }

    public IObjectCursor find() throws ServiceException {
        CAObjectCursor cursor = null;

        try {
            CaObjectCursor caCursor = m_collection.find();
            // A null cursor from the wrapped collection is passed back as null rather than
            // wrapped, so callers must check for null before iterating.
            if (caCursor == null) return null;
            cursor = new CAObjectCursor(caCursor);
            return cursor;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            // The stack trace is logged first because this ServiceException carries only the
            // message, not the original exception.
            throw new ServiceException(e.getMessage());
        }
    }
    
    public IObjectCursor find(final String stem, final boolean startsWith) throws ServiceException {
    	CAObjectCursor cursor = null;
    	
    	try {
    		// The stem and startsWith are passed through unchanged; the wrapped collection does
    		// the matching.
    		CaObjectCursor caCursor = m_collection.find(stem, startsWith);
    		if (caCursor == null) return null;
    		cursor = new CAObjectCursor(caCursor);
    		return cursor;
    	} catch (final Exception e) {
    		LOGGER.logStackTrace(e);
    		throw new ServiceException(e.getMessage());
    	}
    }

    public IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException {
        throw new ServiceException("Not implemented");
    }

    public IObjectCursor contains(final String stem) throws ServiceException {
        // Not yet written for Cassandra
        throw new ServiceException("Not implemented");
    }

    public Object find(final String id) throws ServiceException {
        Object object = null;

        try {
            // Whatever the wrapped collection returns for the id is handed back unchanged.
            object = m_collection.find(id);
            return object;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    public IKeyValueCursor find(final Set<String> ids) throws ServiceException {
        // Not yet written for Cassandra
        throw new RuntimeException("Not Implemented");
    }

    public IIdCursor index() throws ServiceException {
        CAIdCursor cursor = null;             // our cursor
        try {
            CaIdCursor caCursor = m_collection.index();
            if (caCursor == null) return null;
            cursor = new CAIdCursor(caCursor);
            return cursor;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    public IIdCursor index(final String stem, final boolean startsWith) throws ServiceException {
        throw new ServiceException("Not Implemented");
    }

    /**
     * This reports whether the wrapped collection holds the id; a failure becomes a
     * ServiceException, not false.
     */
    public boolean index(final String id) throws ServiceException {
        boolean exists = false;

        try {
            exists = m_collection.index(id);
            return exists;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    public Object persist(final String id, final Object object, final Class<?> classInstance) throws ServiceException {
        // The three-argument form sets checkUnique to true.
        return persist(id, object, classInstance, true);
    }
    
    @Override
    public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException {
        boolean didPersist = false;

        // The permission is checked before the wrapped collection is touched, so a read-only
        // collection rejects the write without storing anything.
        if (!(m_permission.equalsIgnoreCase(ConnectorConfiguration.RW))) {
            throw new ServiceException("Invalid permission to write to collection");
        }

        try {
            // The wrapped persist returns a boolean that is not passed on; the caller gets back
            // the same object it passed in.
            didPersist = m_collection.persist(id, object, classInstance);
            // Return the object we were given
            return object;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    public Object merge(final String id, final Object object, final Class<?> classInstance) throws ServiceException {
        boolean didPersist = false;

        if (!(m_permission.equalsIgnoreCase(ConnectorConfiguration.RW))) {
            throw new ServiceException("Invalid permission to write to collection");
        }

        try {
            // merge follows the same permission rule and likewise returns its input object, not
            // the wrapped result.
            didPersist = m_collection.merge(id, object, classInstance);
            // Return the object we were given
            return object;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    public boolean remove(final String id) throws ServiceException {
    	// A null type is passed; remove(id, type) hands only the id to the wrapped collection.
    	return remove(id, null);
    }

    public boolean remove(final String id, final String type) throws ServiceException {
        boolean didRemove = false;

        if (!(m_permission.equalsIgnoreCase(ConnectorConfiguration.RW))) {
            throw new ServiceException("Invalid permission to remove from collection");
        }

        try {
            didRemove = m_collection.remove(id);
            // Unlike persist, remove returns the wrapped collection's boolean to the caller.
            return didRemove;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    public IKeyValueCursor dumpCollection() throws ServiceException {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * This returns false, and query below throws if it is called.
     */
    public boolean isQueryCapable() {
        // Cassandra collections are not query capable
        return false;
    }

    public IKeyValueCursor query(final IQuery query) throws ServiceException {
        throw new RuntimeException("Not Implemented");
    }


    /**
     * The collection type starts as Vanilla and the setter rejects null, so getCollectionType
     * never returns null.
     */
    private ICollectionType m_collectionType = ICollectionType.Vanilla;
    public ICollectionType getCollectionType() { return m_collectionType; }

    public void setCollectionType(final ICollectionType cType) {
        if (cType == null) throw new IllegalArgumentException("CollectionType may not be null");

        m_collectionType = cType;
    }

    @Override
    public URI persist(String zenlafenRef, URI incomingURI, boolean storeInRepo) throws ServiceException {
        // For Cassandra, we don't have any place to put the blob stream, so just store the URI reference
        boolean didPersist = false;

        if (!(m_permission.equalsIgnoreCase(ConnectorConfiguration.RW))) {
            throw new ServiceException("Invalid permission to write to collection");
        }

        try {
            didPersist = m_collection.persist(zenlafenRef, incomingURI);
            // Return the URI we were given
            return incomingURI;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    @Override
    public InputStream findBlobStream(String zenlafenRef) throws ServiceException {
        InputStream inputStream = null;

        try {
            // The stream the wrapped collection produces for the reference is returned as is, and
            // a failure becomes a ServiceException.
            inputStream = m_collection.findBlobStream(zenlafenRef);
            return inputStream;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new ServiceException(e.getMessage());
        }
    }

    @Override
    public IStreamWithLength findStreamWithLength(String blobId) throws ServiceException {
        throw new ServiceException("CACollection: findStreamWithLength not implemented");
    }

    @Override
    public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException {
        throw new ServiceException("CACollection: findStreamWithURI not implemented");
    }

    @Override
    public void removeBlob(final String blobId, final boolean removeFromRepo) throws ServiceException {
        throw new RuntimeException("Not Implemented");
    }

    public void removeBlob(final String blobId) throws ServiceException {
        // The two-argument form throws RuntimeException, so this one does too.
        removeBlob(blobId, true);   // when called without a removeFromRepo parameter, we always remove from repo
    }
}

/*
 * Adapts a MyCollection from the MySQL layer to the ICollection interface, forwarding each call to
 * the wrapped collection and turning any exception it throws into a ServiceException. Id and
 * object cursors come back wrapped in MSIdCursor or MSObjectCursor. Key/value cursors, streams,
 * URIs and single objects are passed through as the wrapped collection returns them. A null cursor
 * from the wrapped collection is handed on as null rather than wrapped. Each write, remove and
 * blob-removal call first checks the permission string given at construction and refuses unless it
 * equals "rw" ignoring case, while reads run whatever the permission.
 */
package com.zenlafen.service.datastore.api.mysql;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.mysql.api.MyCollection;
import com.zenlafen.mysql.api.MyCollectionException;
import com.zenlafen.mysql.api.MyIdCursor;
import com.zenlafen.mysql.api.MyObjectCursor;

import java.io.InputStream;
import java.net.URI;
import java.util.Set;

public class MSCollection implements ICollection {
    /**
     * The collection that every data call is forwarded to; only the public constructor sets it.
     */
    private MyCollection m_collection = null;
    /**
     * Compared case-insensitively with "rw" before each write or remove; any other value, such as
     * "r", makes those calls throw a ServiceException while reads still go through.
     */
    private String m_permission = null;
    /**
     * Reported by getCollectionType until setCollectionType replaces it; it is held only in this
     * object and is not passed to the wrapped collection.
     */
    private ICollectionType m_collectionType = ICollectionType.Vanilla;

    @SuppressWarnings("unused")
	private MSCollection() { }

    /**
     * Takes the permission as given; MSDatabase passes its own permission here, or "rw" for a
     * collection it has just created.
     */
    public MSCollection(MyCollection collection, String permission) {
        m_collection = collection;
		m_permission = permission;
    }

    /**
     * Has no effect, since this adapter keeps no cached data to discard.
     */
    @Override
    public void markStale() { }

    @Override
    /**
     * 
     * Returns true if the underlying datastore is currently available; always true here.
     */
    public boolean isAvailable() throws ServiceException {return true;}
    
    @Override
    public String getCollectionName() {
        return m_collection.getCollectionName();
    }

    @Override
    public IObjectCursor find() throws ServiceException {
        MSObjectCursor cursor = null;

        try {
        	// A null cursor is returned as null below, so callers must check before iterating; any
        	// exception, checked or not, is rethrown wrapped in ServiceException.
        	MyObjectCursor caCursor = m_collection.find();
            if (caCursor == null) {
                return null;
            }

            cursor = new MSObjectCursor(caCursor);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        return cursor;
    }

    @Override
    public IObjectCursor find(String stem, boolean startsWith) throws ServiceException {
        MSObjectCursor cursor = null;

        try {
        	// The stem and startsWith flag are passed unchanged; how they match entries is decided
        	// by the wrapped collection.
        	MyObjectCursor caCursor = m_collection.find(stem, startsWith);
            if (caCursor == null) {
                return null;
            }

            cursor = new MSObjectCursor(caCursor);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        return cursor;
    }

	@Override
	public IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException {
		// Any non-null query is refused before the wrapped collection is touched, in line with
		// isQueryCapable returning false.
		if (query != null) {
			throw new ServiceException("Cannot process findKV: this collection is not query-capable");
		}
		
		try {
			// The key/value cursor is returned without a wrapper; only MyCollectionException is
			// converted here, so a runtime exception from the call propagates unchanged.
			return m_collection.findKV(stem, startsWith);
		}
		catch (MyCollectionException e) {
			throw new ServiceException(e);
		}
	}

    @Override
    public IObjectCursor contains(String stem) throws ServiceException {
        MSObjectCursor cursor = null;

        try {
            // Same null-and-wrap handling as find, applied to the wrapped collection's contains
            // lookup.
            MyObjectCursor myCursor = m_collection.contains(stem);
            if (myCursor == null) {
                return null;
            }

            cursor = new MSObjectCursor(myCursor);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        return cursor;
    }

    @Override
    public Object find(String id) throws ServiceException {
        Object object = null;

        try {
            // The object for the id is returned exactly as the wrapped collection gives it, with
            // no conversion.
            object = m_collection.find(id);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        return object;
    }

    @Override
    public IKeyValueCursor find(Set<String> ids) throws ServiceException {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public IIdCursor index() throws ServiceException {
        MSIdCursor cursor = null;

        try {
            // Each entry of the wrapped id cursor is later reduced to its id string by MSIdCursor.
            MyIdCursor caCursor = m_collection.index();
            if (caCursor == null) {
                return null;
            }

            cursor = new MSIdCursor(caCursor);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        return cursor;
    }

    @Override
    public IIdCursor index(String stem, boolean startsWith) throws ServiceException {
        MSIdCursor cursor = null;

        try {
            // Stem-filtered variant of index(), with the same null handling.
            MyIdCursor caCursor = m_collection.index(stem, startsWith);
            if (caCursor == null) {
                return null;
            }

            cursor = new MSIdCursor(caCursor);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        return cursor;
    }

    @Override
    public boolean index(String id) throws ServiceException {
        boolean exists = false;

        try {
            // A failure is rethrown as ServiceException rather than reported as false, so false
            // comes only from the wrapped collection.
            exists = m_collection.index(id);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        return exists;
    }

    /**
     * Not an interface override; delegates to the four-argument persist with checkUnique set to
     * true.
     */
    public Object persist(String id, Object object, Class<?> classInstance) throws ServiceException {
    	return persist(id, object, classInstance, true);
    }
    @Override
    public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException {
        boolean didPersist = false;

        // The permission check runs before any write, so a collection without "rw" throws without
        // touching storage.
        if (!m_permission.equalsIgnoreCase("rw")) {
            throw new ServiceException("Invalid permission to write to collection");
        }

        try {
            didPersist = m_collection.persist(id, object, classInstance);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        // Returns the same object that was passed in, whatever boolean the wrapped persist
        // reported.
        return object;
    }

    @Override
    public Object merge(String id, Object object, Class<?> classInstance) throws ServiceException {
        boolean didPersist = false;

        if (!m_permission.equalsIgnoreCase("rw")) {
            throw new ServiceException("Invalid permission to write to collection");
        }

        try {
            // Same permission check and wrapping as persist, using the wrapped collection's merge.
            didPersist = m_collection.merge(id, object, classInstance);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        return object;
    }

    @Override
    public boolean remove(String id) throws ServiceException {
        // Delegates with a null type.
        return remove(id, null);
    }

    @Override
    public boolean remove(String id, String type) throws ServiceException {

        if (!m_permission.equalsIgnoreCase("rw")) {
            throw new ServiceException("Invalid permission to remove from collection");
        }

        boolean didRemove = false;

        try {
            // Only the id reaches the wrapped collection; its boolean result is returned as is.
            didRemove = m_collection.remove(id);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        return didRemove;
    }

    @Override
    public IKeyValueCursor dumpCollection() throws ServiceException {
        try {
            // Catches Throwable, so even an Error raised by the dump comes back as a
            // ServiceException.
            return m_collection.dumpCollection();
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

	@Override
	public boolean isQueryCapable() {
		// Always false; findKV likewise refuses any non-null query.
		return false;
	}
	
	@Override
	public IKeyValueCursor query(IQuery query) throws ServiceException {
        throw new RuntimeException("Not Implemented");
	}

	@Override
	public ICollectionType getCollectionType() {
		return m_collectionType;
	}

	@Override
	public void setCollectionType(ICollectionType cType) {
		// Rejecting null keeps getCollectionType from ever returning null, since the field starts
		// as Vanilla.
		if (cType == null) {
			throw new IllegalArgumentException("CollectionType may not be null");
		}
		m_collectionType = cType;
	}

	@Override
	public URI persist(String id, URI blobUri, boolean saveToRepo) throws ServiceException {
		// Only id and blobUri reach the wrapped collection, and the URI it returns is passed back
		// unchanged.
		if (!m_permission.equalsIgnoreCase("rw")) {
			throw new ServiceException("Invalid permission to write to collection");
		}
		try {
			return m_collection.persist(id, blobUri);
		}
		catch (Exception e) {
			throw new ServiceException(e); // Preserve stack trace
		}
	}
	
    @Override
    public InputStream findBlobStream(String id) throws ServiceException {
        InputStream inputStream = null;

        try {
            inputStream = m_collection.findBlobStream(id);
        }
        catch (Exception e) {
        	// Unlike the other reads, this one logs the stack trace before wrapping the exception.
        	LOGGER.logStackTrace(e);
            throw new ServiceException(e);
        }

        return inputStream;
    }

	@Override
	public IStreamWithLength findStreamWithLength(String id) throws ServiceException {
        IStreamWithLength streamWithLength = null;
        try {
            // Lookup by id; the stream-and-length result is returned as the wrapped collection
            // gives it.
            streamWithLength = m_collection.findStreamWithLength(id);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
        return streamWithLength;
    }
	
	@Override
	public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException {
        IStreamWithLength streamWithLength = null;
        try {
            // Same lookup as findStreamWithLength, but addressed by URI through the wrapped
            // collection's URI overload.
            streamWithLength = m_collection.findStreamWithLength(uriToFind);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
        return streamWithLength;
	}
	
	/**
	 * Not an interface override; delegates with removeFromRepo set to true.
	 */
	public void removeBlob(String id) throws ServiceException {
		removeBlob(id, true);
	}
	
	@Override
	public void removeBlob(String id, boolean removeFromRepo) throws ServiceException {
		if (!m_permission.equalsIgnoreCase("rw")) {
			throw new ServiceException("Invalid permission to remove from collection");
		}
		try {
			// Only the id is passed on, and any Throwable, as in dumpCollection, becomes a
			// ServiceException.
			m_collection.removeBlob(id);
		}
		catch (Throwable t) {
			throw new ServiceException(t); 
		}	
	}
}

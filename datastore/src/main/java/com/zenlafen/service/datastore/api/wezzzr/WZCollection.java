/*
 * Adapts a collection from the wezzzr API to the ICollection interface. Reads go to the wrapped
 * WzCollection, and the results are wrapped in WZObjectCursor or WZIdCursor or turned into plain
 * objects with toObject. Writes and removals first check that the permission string equals "rw",
 * ignoring case, and only then call persist, merge or remove. Most methods log the stack trace and
 * rethrow a failure as a ServiceException that carries only the message. dumpCollection walks
 * index() and copies every entry into an in-memory key-value cursor, and the collection type is
 * held locally.
 */
package com.zenlafen.service.datastore.api.wezzzr;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.wezzzr.core.api.WzBasicObject;
import com.wezzzr.core.api.WzCollection;
import com.wezzzr.core.api.WzException;
import com.wezzzr.core.api.WzId;
import com.wezzzr.core.api.WzIdCursor;
import com.wezzzr.core.api.WzObjectCursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WZCollection implements ICollection
{
    /**
     * Backing collection that every read and write goes to; only the public constructor sets it.
     */
    private WzCollection m_collection = null;
    /**
     * Compared case-insensitively with "rw" before each write or removal, so "RW" allows writes
     * and any other value, such as "r", makes them throw ServiceException.
     */
    private String       m_permission = null;
    
    
    /**
     * Private so that callers cannot build an instance without a backing collection and a
     * permission.
     */
    private WZCollection()
      {
      }

    public WZCollection(WzCollection collection, String permission)
      {
      m_collection = collection;
      m_permission = permission;
      }

	public void markStale() {
		// No cache
	}
    
	
	/**
	 * Always true; nothing is checked against the wrapped collection.
	 */
	public boolean isAvailable() throws ServiceException {
		return true;
	}

	public String getCollectionName()
      {
      return m_collection.getCollectionName();
      }

	/**
	 * Any failure is logged and rethrown as a ServiceException built from the message alone, so
	 * the original exception is not attached as a cause.
	 */
	public IObjectCursor find() throws ServiceException
      {
      WZObjectCursor dsCursor = null;
      try
        {
        com.wezzzr.core.api.WzObjectCursor wzCursor = m_collection.find();
        dsCursor = new WZObjectCursor(wzCursor);
        return dsCursor;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }

      }
    
	/**
	 * Same wrapping as find(), with stem and startsWith passed unchanged; how matching works is
	 * decided by WzCollection.find.
	 */
	public IObjectCursor find(String stem, boolean startsWith) throws ServiceException
      {
      WZObjectCursor dsCursor = null;
      try
        {
        com.wezzzr.core.api.WzObjectCursor wzCursor = m_collection.find(stem, startsWith);
        dsCursor = new WZObjectCursor(wzCursor);
        return dsCursor;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }

      }
	
	/**
	 * A key-value search with a query always throws ServiceException here.
	 */
	public IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException {
		throw new ServiceException("Not implemented");
	}

	public IObjectCursor contains(String stem) throws ServiceException
      {
      WZObjectCursor dsCursor = null;
      try
        {
        com.wezzzr.core.api.WzObjectCursor wzCursor = m_collection.contains(stem);
        dsCursor = new WZObjectCursor(wzCursor);
        return dsCursor;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }
      }

	/**
	 * Returns null when no entry has this id, and otherwise the stored entry turned into an object
	 * by toObject. Errors from building the WzId also end up as a ServiceException.
	 */
	public Object find(String id) throws ServiceException
      {
      Object object = null;
      try
        {
        WzId wzId = new WzId(id);
        WzBasicObject wzBasicObject = m_collection.find(wzId);
        if (wzBasicObject == null)
          return object;
        
        object = wzBasicObject.toObject();
        return object;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }

      }
	
	/**
	 * Used only by dumpCollection. An entry without a URI comes back as its object form, while a
	 * blob entry (URI set) comes back as a one-entry map from "uri" to that URI, so the dump never
	 * reads blob content.
	 */
	private Object findBasicObjectOrBlobMap(String id) throws ServiceException
      {
      try
        {
        WzId wzId = new WzId(id);
        WzBasicObject wzBasicObject = m_collection.find(wzId);
        if (wzBasicObject == null)
          return null;
        
        if (wzBasicObject.getUri() == null)
          return wzBasicObject.toObject();
        else {
          Map<String, Object> map = new HashMap<String, Object>();
          map.put("uri", wzBasicObject.getUri()); // TODO: how do we deal with other blob metadata?
          return map;
        }
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }

      }


	/**
	 * Returns null for an unknown id, or else the entry's blob stream, which the caller must
	 * close.
	 */
	public InputStream findBlobStream(String id) throws ServiceException
      {
      InputStream inputStream = null;
      try
        {
        WzId wzId = new WzId(id);
        WzBasicObject wzBasicObject = m_collection.find(wzId);
        if (wzBasicObject == null)
          return inputStream;
        
        inputStream = wzBasicObject.blobStream();
        return inputStream;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }
      }
	
	/**
	 * Throws RuntimeException, not ServiceException, so callers that catch only ServiceException
	 * will not catch it.
	 */
	public IKeyValueCursor find(Set<String> ids) throws ServiceException {
		throw new RuntimeException("Not Implemented");
	}

	/**
	 * Reads the whole blob into memory so its length is known before the stream is handed back;
	 * returns null for an unknown id. Example: a 2500-byte blob is read in chunks of 1024, 1024
	 * and 452 bytes and returned as IStreamWithLength(2500, stream over the copy).
	 */
	public IStreamWithLength findStreamWithLength(final String id)
		throws ServiceException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream inputStream = null;
		try {
	        WzId wzId = new WzId(id);
	        WzBasicObject wzBasicObject = m_collection.find(wzId);
	        if (wzBasicObject == null) {
	          return null;
	        }
	        else {
		        inputStream = wzBasicObject.blobStream();

		        // Replaces the buffer made at the top of the method, and the finally block closes
		        // this new one and the blob input stream.
		        buffer = new ByteArrayOutputStream();

		        // 1 KB chunk; read returns -1 at end of stream, which ends the loop.
		        byte[] data = new byte[1024];
		        int nRead;
		        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
		          buffer.write(data, 0, nRead);
		        }

		        buffer.flush();
		        
		        // The returned ByteArrayInputStream reads this byte array, so it stays usable
		        // after the finally block closes the buffer.
		        byte[] bytes = buffer.toByteArray();
		        return new IStreamWithLength(bytes.length, new ByteArrayInputStream(bytes));
	        }
			
		} catch (Exception e) {
			LOGGER.logStackTrace(e);
	        throw new ServiceException(e.getMessage());
		} finally {
			// Errors while closing are swallowed so they cannot replace the value being returned
			// or the ServiceException already thrown.
			try {
				buffer.close();
				if (inputStream != null) inputStream.close();
			} catch (Throwable t) {
			}
		}
	}
	
	public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException {
		throw new RuntimeException("Not Implemented");
	}

	/**
	 * WZIdCursor turns each entry into its string id.
	 */
	public IIdCursor index() throws ServiceException
      {
      WZIdCursor dsCursor = null;
      try
        {
        WzIdCursor wzCursor = m_collection.index();
        dsCursor = new WZIdCursor(wzCursor);
        return dsCursor;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }

      }

	public IIdCursor index(String stem, boolean startsWith) throws ServiceException
      {
      WZIdCursor dsCursor = null;
      try
        {
        WzIdCursor wzCursor = m_collection.index(stem, startsWith);
        dsCursor = new WZIdCursor(wzCursor);
        return dsCursor;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }

      }

	/**
	 * True when the wrapped collection reports that this id exists.
	 */
	public boolean index(String id) throws ServiceException
      {
	  boolean exists = false;
      try
        {
        exists = m_collection.index(new WzId(id));
        return exists;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }

      }
	
	public Object persist(String id, Object object, Class<?> classInstance)
		throws ServiceException {
	  return persist(id, object, classInstance, true);
	}
	
	/**
	 * The permission check comes before the try block, so its ServiceException is thrown without
	 * being logged. Stores the object under the id together with its class and returns what the
	 * wrapped persist gives back, turned into an object by toObject.
	 */
	public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique)
		throws ServiceException {
      Object o = null;
      if (!m_permission.equalsIgnoreCase("rw"))
        throw new ServiceException("Invalid permission to write to collection");
        
      try
        {
        WzBasicObject wzBasicObject = new WzBasicObject(new WzId(id), object, (Class)classInstance);
        WzBasicObject returnObject = m_collection.persist(wzBasicObject);
        o = returnObject.toObject();
        return o;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }
       
	}
	

	/**
	 * Stores an entry that holds only the blob URI, and returns the URI it was given rather than
	 * anything from persist.
	 */
	public URI persist(String id, URI blobUri, boolean saveToRepo) throws ServiceException {
	      Object object = null;
	      if (!m_permission.equalsIgnoreCase("rw"))
	        throw new ServiceException("Invalid permission to write to collection");
	        
	      try
	        {
	        WzBasicObject wzBasicObject = new WzBasicObject(new WzId(id), blobUri);
	        m_collection.persist(wzBasicObject);
	        return blobUri;
	        }
	      catch(Exception e)
	        {
	        LOGGER.logStackTrace(e);
	        throw new ServiceException(e.getMessage());
	        }
	}	
	
  /**
   * Only WzException is caught here, and it is wrapped whole so the cause is kept, without
   * logging. Other runtime exceptions pass through unchanged, and the boolean result of remove is
   * not returned.
   */
  public void removeBlob(String id, boolean removeFromRepo) throws ServiceException  {
    if (!m_permission.equalsIgnoreCase("rw"))
      throw new ServiceException("Invalid permission to remove from collection");

    try
      {
      m_collection.remove(new WzId(id));
      }
    catch (WzException e) {
      throw new ServiceException(e);
    }       
  }


  /**
   * Delegates with removeFromRepo set to true.
   */
  public void removeBlob(String id) throws ServiceException  {
    removeBlob(id, true);
  }


  /**
   * Same steps as persist but calls merge; how the stored and new values combine is decided by the
   * wrapped collection.
   */
  public Object merge(String id, Object object, Class<?> classInstance) throws ServiceException {
      Object o = null;
      if (!m_permission.equalsIgnoreCase("rw"))
        throw new ServiceException("Invalid permission to write to collection");
        
      try
        {
        WzBasicObject wzBasicObject = new WzBasicObject(new WzId(id), object, (Class)classInstance);
        WzBasicObject returnObject = m_collection.merge(wzBasicObject);
        o = returnObject.toObject();
        return o;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }
       
	}

	
	/**
	 * Delegates with a null type.
	 */
	public boolean remove(String id) throws ServiceException  {
	  return remove(id, null);
	}
	
	/**
	 * Returns the wrapped collection's remove result unchanged.
	 */
	public boolean remove(String id, String type) throws ServiceException
      {
      boolean itWorked = false;
      if (!m_permission.equalsIgnoreCase("rw"))
        throw new ServiceException("Invalid permission to remove from collection");
      
      try
        {
        itWorked = m_collection.remove(new WzId(id));
        return itWorked;
        }
      catch(Exception e)
        {
        LOGGER.logStackTrace(e);
        throw new ServiceException(e.getMessage());
        }

      }

	/**
	 * Takes a snapshot. One index() call plus one lookup per id means that N entries cost N+1
	 * calls and all values are held in memory. Entries added or removed afterwards are not seen by
	 * the returned cursor.
	 */
	public IKeyValueCursor dumpCollection() throws ServiceException {
		WZKeyValueCursor result = new WZKeyValueCursor();
		IIdCursor idCursor = index();
		while (idCursor.hasNext()) {
			String id = idCursor.next();
			Object value = findBasicObjectOrBlobMap(id);
			result.addItem(new KeyValueObject(id, value, null));
		}
		return result;
	}
	
	/**
	 * List-backed cursor: pointer is the index of the next item to return, and lastUsed is
	 * refreshed on each hasNext and next call.
	 */
	private static class WZKeyValueCursor implements IKeyValueCursor {
		
		private ArrayList<KeyValueObject> list;
		private int pointer;
		private long lastUsed;
		private String description;
		
		public WZKeyValueCursor() {
			list = new ArrayList<KeyValueObject>();
			pointer = 0;
			lastUsed = System.currentTimeMillis();
			description = null;
		}
		
		/**
		 * Synchronized, so adding and reading share this cursor's lock.
		 */
		public synchronized void addItem(KeyValueObject item) {
			list.add(item);
		}

		public synchronized boolean hasNext() {
			lastUsed = System.currentTimeMillis();
			return pointer < list.size();
		}
		
		/**
		 * Callers must check hasNext first, because past the end ArrayList.get throws
		 * IndexOutOfBoundsException.
		 */
		public synchronized KeyValueObject next() {
			lastUsed = System.currentTimeMillis();
			return list.get(pointer++);
		}

		public void close() {
			return;
		}

		public long lastUsed() {
			return lastUsed;
		}

		public boolean isClosed() {
			return true;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
		
		/**
		 * Adds the description after a space only when one has been set.
		 */
		public String toString() {
			return super.toString() + (description == null ? "" : " " + description);
		}
		
	}

    /**
     * Reports that queries are not supported, in line with query() throwing RuntimeException.
     */
    public boolean isQueryCapable() {
        return false;
    }
    
    public IKeyValueCursor query(IQuery query) throws ServiceException {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Starts as Vanilla, and the setter rejects null, so the getter never returns null.
     */
    private ICollectionType m_collectionType = ICollectionType.Vanilla;
    public ICollectionType getCollectionType() {
        return m_collectionType;
    }

    public void setCollectionType(ICollectionType cType) {
        if (cType == null) 
          throw new IllegalArgumentException("CollectionType may not be null");
        m_collectionType = cType;        
    }

}

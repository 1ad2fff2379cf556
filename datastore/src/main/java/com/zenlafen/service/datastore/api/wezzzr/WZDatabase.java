/*
 * Wraps a WzDatabase as IDatabase and hands out WZCollection wrappers that carry this database's
 * permission string. Scanning, creating, finding and removing collections go to the wrapped
 * database, and creating or removing one needs "rw" (case-insensitive). A status is kept only in
 * this object, starts as OK and, together with the permission, decides isReadOnly. SQL access is
 * not offered.
 */
package com.zenlafen.service.datastore.api.wezzzr;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDatabaseStatus;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.wezzzr.core.api.WzCollection;
import com.wezzzr.core.api.WzDatabase;
import com.wezzzr.core.api.WzNotFoundException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WZDatabase implements IDatabase
  {
  private WzDatabase m_database     = null;
  private String     m_permission   = null;
  private String     m_databaseName = null;
    
    
  private WZDatabase()
    {
    }
  
  public WZDatabase(String databaseName, WzDatabase database, String permission)
    {
    m_database = database;
    m_permission = permission;
    m_databaseName = databaseName;
    }
  
  /**
   * Returns an empty list when the wrapped scan gives null or nothing; otherwise each collection
   * is wrapped with this database's permission.
   */
  public List<ICollection> scan() throws ServiceException
    {
    List<ICollection> collectionList = new ArrayList<ICollection>();
    try
      {
      List<WzCollection> cl = m_database.scan();
      if (cl == null || cl.size() <= 0)
        return collectionList;
      
      for(WzCollection c : cl)
        collectionList.add(new WZCollection(c, m_permission));
      return collectionList;
      }
    catch(Exception e)
      {
      LOGGER.logStackTrace(e);
      throw new ServiceException(e.getMessage());
      }

    }

  /**
   * The permission check runs before the try block, so its ServiceException is not logged.
   */
  public ICollection createCollection(String collectionName) throws ServiceException
    {
    WZCollection dsCollection = null;
    if (!m_permission.equalsIgnoreCase("rw"))
      throw new ServiceException("Invalid permission to create collection");
    
    try
      {
      WzCollection wzCollection = m_database.createCollection(collectionName);
      dsCollection = new WZCollection(wzCollection, m_permission);
      return dsCollection;
      }
    catch(Exception e)
      {
      LOGGER.logStackTrace(e);
      throw new ServiceException(e.getMessage());
      }
    }

  /**
   * Returns null when the collection is not found; other failures are logged and rethrown as
   * ServiceException.
   */
  public ICollection findCollection(String collectionName) throws ServiceException
    {
    WZCollection dsCollection = null;
    try
      {
      WzCollection wzCollection = m_database.findCollection(collectionName);
      dsCollection = new WZCollection(wzCollection, m_permission);
      return dsCollection;
      }
    catch(WzNotFoundException wcnfe)
      {
      return null;
      }
    catch(Exception e)
      {
      LOGGER.logStackTrace(e);
      throw new ServiceException(e.getMessage());
      }
    }

  /**
   * Tests existence by trying findCollection, and any exception, including not-found, gives false.
   */
  public boolean indexCollection(String collectionName)
    {
	boolean exists = true;
    try
      {
      m_database.findCollection(collectionName);
      return exists;
      }
    catch(Exception e)
      {
      return false;
      }
    }

  /**
   * A missing collection gives false; other failures are logged and rethrown.
   */
  public boolean removeCollection(String collectionName) throws ServiceException
    {
    boolean itWorked = false;
    if (!m_permission.equalsIgnoreCase("rw"))
      throw new ServiceException("Invalid permission to remove collection");
    
    try
      {
      itWorked = m_database.removeCollection(collectionName);
      return itWorked;
      }
    catch(WzNotFoundException wcnfe)
      {
      return false;
      }
    catch(Exception e)
      {
      LOGGER.logStackTrace(e);
      throw new ServiceException(e.getMessage());
      }

    }

  /**
   * The name given to the constructor, not one read from the wrapped database.
   */
  public String getDatabaseName()
    {
    return m_databaseName;
    }

  /**
   * Kept only here: setStatus replaces it with no checks, and it feeds isReadOnly.
   */
  private IDatabaseStatus m_status = IDatabaseStatus.OK;
  
  /**
   * Example: status OK with permission "RW" gives false, permission "r" gives true, and any status
   * other than OK gives true whatever the permission.
   */
  public boolean isReadOnly() {
	  return (m_status != IDatabaseStatus.OK) 
			  || !m_permission.equalsIgnoreCase("rw");
  }

  public IDatabaseStatus getStatus() throws ServiceException {
	  return m_status;
  }

  public void setStatus(IDatabaseStatus status) throws ServiceException {
	  m_status = status;
  }
  
  public void cloneFrom(IDatabase database) throws ServiceException {
	  throw new RuntimeException("Not Implemented");
  }

  
  /**
   * No SQL support; getConnection throws RuntimeException rather than SQLException.
   */
  public boolean supportsSQL() {
		return false;
	}

	public Connection getConnection(final String userName, final String password)
			throws SQLException {
		throw new RuntimeException("not supported");
	}
}

/*
 * Connects the data-store service to a wezzzr repository on disk. initialize must run first: it
 * keeps the ConnectorConfiguration and opens a WzRepository at the deploy-directory system
 * property joined with the configured URI, and the other methods read those two fields. Databases
 * are created, found and removed through the repository and wrapped in WZDatabase along with the
 * configured permission string. Creating or removing a database needs "rw", and a failed call
 * returns null or false instead of throwing.
 */
package com.zenlafen.service.datastore.api.wezzzr;

import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IDriver;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;
import com.wezzzr.core.api.WzDatabase;
import com.wezzzr.core.api.WzDatabaseResource;
import com.wezzzr.core.api.WzNotFoundException;
import com.wezzzr.core.api.WzRepository;

import java.io.File;

public class WZConnector implements IConnector, Literals
  {
  private ConnectorConfiguration m_configuration = null;
  private WzRepository           m_repository    = null;
    

  /**
   * Holds nothing of its own to release.
   */
  public void close()
    {
    }

  /**
   * No driver is provided; always returns null.
   */
  public IDriver getDriver()
    {
    return null;
    }
    
  public String getHost()
    {
    return m_configuration.getHost();
    }
  
  public String getUserName()
    {
    return m_configuration.getUserName();
    }
  
  public String getPassword()
    {
    return m_configuration.getPassword();
    }

  /**
   * o must be a ConnectorConfiguration. A failure, including a failed cast, is only logged and not
   * rethrown. Example: a deploy directory "/srv" and URI "repo" give the repository path
   * "/srv/repo" on a system whose separator is "/".
   */
  public void initialize(IDataStoreService dss, Object o) 
    {
    try
      {
      m_configuration = (ConnectorConfiguration)o;
      m_repository = new WzRepository(new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + m_configuration.getUri()));
      }
    catch(Exception e)
      {
      LOGGER.logStackTrace(e);
      }
    }

  /**
   * A permission failure throws ServiceException, but any failure after that returns null without
   * logging.
   */
  public IDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException
    {
    WZDatabase database = null;
    if (!m_configuration.getPermission().equalsIgnoreCase("rw"))
      throw new ServiceException("Invalid permission to create database");
    
    try
      {
      WzDatabaseResource resource = new WzDatabaseResource(databaseName, userName, password);
      WzDatabase wzDatabase = m_repository.createDatabase(resource);
      database = new WZDatabase(databaseName, wzDatabase, m_configuration.getPermission());
      return database;
      }
    catch(Exception e)
      {
      return null;
      }
    }

  /**
   * Not-found and every other failure both return null, so callers cannot tell the two apart.
   */
  public IDatabase findDatabase(String databaseName, String userName, String password)
    {
    WZDatabase dsDatabase = null;
    try
      {
      WzDatabaseResource resource = new WzDatabaseResource(databaseName, userName, password);
      WzDatabase wzDatabase = null;
      wzDatabase = m_repository.findDatabase(resource);
      dsDatabase = new WZDatabase(databaseName, wzDatabase, m_configuration.getPermission());
      return dsDatabase;
      }
    catch(WzNotFoundException wcnfe)
      {
      return null;
      }
    catch(Exception e)
      {
      return null;
      }
    }
  
  /**
   * Returns the repository's result; a missing database or any other failure gives false.
   */
  public boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException
    {
    boolean itWorked = false;
    if (!m_configuration.getPermission().equalsIgnoreCase("rw"))
      throw new ServiceException("Invalid permission to remove database");
    
    try
      {
      WzDatabaseResource resource = new WzDatabaseResource(databaseName, userName, password);
      itWorked = m_repository.removeDatabase(resource);
      return itWorked;
      }
    catch(WzNotFoundException wcnfe)
      {
      return false;
      }
    catch(Exception e)
      {
      return false;
      }

    }
  }

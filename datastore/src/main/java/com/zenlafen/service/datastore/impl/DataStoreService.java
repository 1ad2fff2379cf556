/*
 * Loads datastore connectors from a JSON configuration, keeps them in a map keyed by type and
 * order, and sends database operations to the single primary connector. start must run before the
 * other methods. It parses the configuration, registers the service, then creates and initializes
 * each activated connector by class name. It rejects duplicate keys and any count of primaries
 * other than one. stop unregisters the service and closes every mapped connector. Failures in
 * start, stop and the database calls are rethrown as ServiceException.
 */
package com.zenlafen.service.datastore.impl;

import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.api.ConnectorConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class DataStoreService implements IDataStoreService, IService, Literals {

	//	********************************************************************************
	//	Constants
	//	********************************************************************************

	private static final String CLASS_NAME = DataStoreService.class.getName();

	//	********************************************************************************
	//	Fields
	//	********************************************************************************

	private IConnector m_connector;
	/**
	 * This is set by start from the parsed configuration property.
	 */
	private DataStoreConfiguration m_configuration;
	/**
	 * Holds only activated connectors, keyed as type + "." + order; for example, type "sql" with
	 * order 2 becomes "sql.2".
	 */
	private Map<String, IConnector> m_connectorMap;

	//	********************************************************************************
	//	Constructors
	//	********************************************************************************
	
	public DataStoreService() {

		m_connector = null;
		m_configuration = null;
		// The map is created here, so getConnector and stop work on an empty map even if start
		// never loaded a connector.
		m_connectorMap = new HashMap<String, IConnector>();
	}
	
	//	********************************************************************************
	//	IService Interface
	//	********************************************************************************

	public void start(ZenlaFenContext context) throws ServiceException {

		try
		{
			LOGGER.info(CLASS_NAME, "service started");
			
			//	*******************
			//	Set up the service
			//	*******************
			
			ObjectMapper mapper = new ObjectMapper();
			// The property value is JSON text. If readValue throws, the generic catch below logs
			// the error and rethrows it as ServiceException.
			m_configuration = mapper.readValue(context.getProperty("com.zenlafen.service.datastore.configuration"), DataStoreConfiguration.class);
			
			// Registration happens before any connector is loaded, so the service is reachable
			// through the service context while m_connector is still null.
			context.serviceContext().register(IDataStoreService.class.getName(), this);
			
			//	*******************
			//	Set up all the connectors
			//	*******************

			List<ConnectorConfiguration> configurationList = m_configuration.getConnectorConfigurations();
			
			// A null or empty list fails at once, before any connector class is loaded.
			if (configurationList == null || configurationList.size() <= 0)
				throw new ServiceException("No connectors found");
			
			// Both counts are checked only after the loop, once every activated entry has been
			// loaded.
			int numberOfPrimaries = 0;
			int numberOfActive = 0;
			
			for (ConnectorConfiguration configuration : configurationList) {
				// Inactive entries are skipped entirely: they are not instantiated, counted or
				// keyed, so they never cause a duplicate-key failure.
				if (configuration.getDoActivate())
				{
					numberOfActive++;
				
					//	*******************
					//	Load the connector class
					//	*******************
						
					Class classInstance = Class.forName(configuration.getClassName());
					// newInstance needs an accessible no-argument constructor. A missing class, a
					// failed instantiation or a wrong type all end in the generic catch.
					IConnector connector = (IConnector)classInstance.newInstance();
					
					//	*******************
					//	Initialize
					//	*******************

					connector.initialize(this, configuration);
					
					//	*******************
					//	Save the connector
					//	*******************
					
					if (configuration.getIsPrimary())
					{
						LOGGER.info(CLASS_NAME, "primary connector key["+getKey(configuration.getType(),configuration.getOrder())+"] " +
								"permission["+configuration.getPermission()+"]" +
								" isPrimary["+configuration.getIsPrimary()+"]" +
								" doActivate["+configuration.getDoActivate()+"]");
						
						// With several primaries, the last one is kept here, but numberOfPrimaries
						// then exceeds 1 and the check after the loop fails.
						m_connector = connector;
						numberOfPrimaries++;
					}
					
					// The check runs after initialize, so a duplicate connector is closed before
					// the start fails.
					if (m_connectorMap.containsKey(getKey(configuration.getType(),configuration.getOrder())))
					{
						connector.close();
						throw new ServiceException("Duplicate key type["+configuration.getType()+"] order["+configuration.getOrder()+"]");
					}
					
					LOGGER.info(CLASS_NAME, "loaded datastore connector " +
							"key["+getKey(configuration.getType(),configuration.getOrder())+"] " +
							"permission["+configuration.getPermission()+"]" +
							" isPrimary["+configuration.getIsPrimary()+"]" +
							" doActivate["+configuration.getDoActivate()+"]");
					
					// The configuration's type and order, for example "sql" and 2, give the key
					// "sql.2". getConnector rebuilds the same key to find the connector.
					m_connectorMap.put(getKey(configuration.getType(),configuration.getOrder()), connector);
				}	
			}
			
			// Primaries are counted only among active entries, so exactly one primary also means
			// at least one active connector.
			if (numberOfPrimaries != 1 || numberOfActive <= 0)
				throw new ServiceException("Invalid number of primaries["+numberOfPrimaries+"] or active["+numberOfActive+"]");
			
		}
		catch (ServiceException se)
		{
			// Rethrown as is, so messages such as the duplicate-key error reach the caller without
			// being logged or rewrapped.
			throw se;
		}
		catch (Exception e)
		{
			LOGGER.logStackTrace(e);
			// The new exception is built from the message alone, so the original exception is
			// visible only in the logged stack trace.
			throw new ServiceException(e.getMessage());
		}
	}
	
	public void stop(ZenlaFenContext context) throws ServiceException {

		try	{

			// The service is unregistered before the connectors close. If one close throws, the
			// loop stops and the error is rethrown as ServiceException.
			context.serviceContext().unregister(IDataStoreService.class.getName());

			for (IConnector connector : m_connectorMap.values())
				connector.close();
		}
		catch (Exception e)	{
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}
	}
	
	//********************************************************************************
	//  Interface methods
	//********************************************************************************

	@Override
	public IConnector getConnector(String type, int order) {
		
		// Returns null when no activated connector has this type and order.
		return (m_connectorMap.get(getKey(type,order)));
	}

	public IConnector getPrimaryConnector() {
		// This is null until start has loaded a connector marked primary.
		return (m_connector);
	}
	
	public IDatabase createDatabase(String databaseName, String username, String password) throws ServiceException {
		
		IDatabase database = null;
		
		try {

			// Only the primary connector handles this. If start has not set one, the resulting
			// NullPointerException is caught and rewrapped like any other failure.
			database = m_connector.createDatabase(databaseName, username, password);
		}
		catch (Exception e)	{
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}

		return (database);
	}
	
	public IDatabase findDatabase(String domain, String databaseName, String username, String password) throws ServiceException {
		
		// Domain and name are joined with a dot: "sales" and "orders" become the lookup name
		// "sales.orders" for the three-argument overload.
		return (findDatabase(domain+"."+databaseName,username,password));
	}

	public IDatabase findDatabase(String databaseName, String username, String password) throws ServiceException {
		
		IDatabase database = null;
		
		try {
			
			database = m_connector.findDatabase(databaseName, username, password);
		}
		catch (Exception e)	{
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}
		
		return database;
	}
	
	public boolean removeDatabase(String databaseName, String username, String password) throws ServiceException {
		
		boolean itWorked = false;
		
		try {

			// The connector's own result is returned. A thrown exception becomes a
			// ServiceException rather than a false result.
			itWorked = m_connector.removeDatabase(databaseName, username, password);
		}
		catch (Exception e)	{
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}

		return itWorked;
	}

	//	********************************************************************************
	//	Private methods
	//	********************************************************************************

	private String getKey(String type, int order) {
		// For example, type "sql" with order 3 gives "sql.3".
		return (type+"."+Integer.toString(order));
	}
}

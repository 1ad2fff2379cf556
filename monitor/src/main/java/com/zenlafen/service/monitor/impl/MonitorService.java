package com.zenlafen.service.monitor.impl;

import com.zenlafen.apps.common.monitor.model.ArchiveCollection;
import com.zenlafen.apps.common.monitor.model.InstanceStatus;
import com.zenlafen.service.logger.impl.LogNode;
import com.zenlafen.apps.common.monitor.model.UriNode;
import com.zenlafen.core.common.interfaces.IMonitorResponse;
import com.zenlafen.core.common.interfaces.IMonitorService;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Implementation of a monitor service REST interface.
 */
public class MonitorService implements IMonitorService, IService, Literals
{
	/**
	 * Class name.
	 */
	private static final String CLASS_NAME = MonitorService.class.getName();
	
	/**
	 * ZenlaFen context.
	 */
    private ZenlaFenContext m_context = null;
    
    /**
     * Monitor configuration.
     */
    private MonitorConfiguration m_configuration = null;
    
    /**
     * Monitor service commands.
     */
    private static final String OBJECT_INSTANCE 	= "instance";
    private static final String OBJECT_LOG 			= "log";
    private static final String OBJECT_APPLICATION 	= "application";
    
    private static final String ACTION_FETCH 		= "fetch";
    private static final String ACTION_DOWNLOAD 	= "download";
    private static final String ACTION_STATUS 		= "status";
    private static final String ACTION_TAIL 		= "tail";
    
    private static final String APPLICATION_MONITOR = "monitor";
    private static final String ACTION_ARCHIVE 		= "archive";
    private static final String ACTION_BACKUP 		= "backup";
    private static final String ACTION_REMOVE 		= "remove";
    private static final String ACTION_DELETE 		= "delete";
    private static final String ACTION_LIST 		= "list";

    /**
     * Start the monitor service.
     * @param context     ZenlaFen context.
     * @throws ServiceException
     */
    public void start(ZenlaFenContext context) throws ServiceException
    {
    	
		try
		{
			m_context = context;

			ObjectMapper mapper = new ObjectMapper();
			// Fails here, and start throws, if the property is missing or is not valid JSON for
			// MonitorConfiguration.
			m_configuration = mapper.readValue(context.getProperty("com.zenlafen.service.monitor.configuration"), MonitorConfiguration.class);
	    	LOGGER.info(CLASS_NAME, "service started");
	    	
	    	// the configured port is always overridden
	    	m_configuration.setPort("8043");

			// register service
			context.serviceContext().register(IMonitorService.class.getName(), this);
		}
		catch (Exception e)
		{
			// Every failure is wrapped in a ServiceException that carries only the message; the
			// stack trace is logged first.
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}
    }

    /**
     * Stop the monitor service.
     * @param context     ZenlaFen context.
     * @throws ServiceException
     */
    public void stop(ZenlaFenContext context) throws ServiceException
    {

    	// Only unregisters; no connection or other state is held here to release.
    	try
    	{
    		// unregister service
    		context.serviceContext().unregister(IMonitorService.class.getName());
    	}
    	catch (Exception e)
		{
			LOGGER.logStackTrace(e);
			throw new ServiceException(e.getMessage());
		}
    }

    /**
     * Fetch the status of the instance.
     * @return IMonitorResponse    Returns instance status.
     */
    public IMonitorResponse instanceStatus()
    {
    	MonitorResponse response = null;

    	try
        {
    		// Path is monitor/instance/status on the configured host, with the port always 8043
    		// because start overrides it.
    		String uri = "http://" + m_configuration.getHost() + ":" +
    																m_configuration.getPort() +
    																"/" + MonitorService.APPLICATION_MONITOR +
    																"/" + OBJECT_INSTANCE +
    																"/" +  ACTION_STATUS;
            
    		response = get(uri);
    		
    		// On success the raw bytes are swapped for a parsed InstanceStatus, so the response
    		// type depends on good().
    		if (response.good())
    		{
    			ObjectMapper mapper = new ObjectMapper();
    			// Field-level visibility lets the model be filled without setters, and unknown
    			// properties are ignored so extra server fields do not fail parsing.
    			mapper = mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
    			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    			InstanceStatus status = mapper.readValue((byte[])response.getResponse(), InstanceStatus.class);
    			response.setResponse(status);
    		}
        }
        catch (Exception e)
        {
            // A parse failure also lands here, so the caller gets a failed response and never an
            // exception.
            response = new MonitorResponse("false", e.getMessage());
        }
    	
    	return response;
    }

    /**
     * Get a log tail object.
     * @param host       Host of the log.
     * @param port       Port of the log.
     * @param domain     ZenlaFen domain.
     * @param context    ZenlaFen context.
     * @return IMonitorResponse    Returns log tail object.
     */
    public IMonitorResponse logTail(String host, String port, String domain, String context)
    {
    	MonitorResponse response = null;
    	
    	try
    	{
    		// Arguments are inserted into the path without encoding, so a value containing "/",
    		// "?" or a space changes the request path.
    		String uri = "http://" + m_configuration.getHost() + ":" +
    																m_configuration.getPort() +
    																"/" + MonitorService.APPLICATION_MONITOR +
    																"/" + OBJECT_LOG +
    																"/" + ACTION_TAIL +
    																"/" + host +
    																"/" + port +
    																"/" + domain +
    																"/" + context;
            
    		response = get(uri);
    		
    		if (response.good())
    		{
    			ObjectMapper mapper = new ObjectMapper();
    			mapper = mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
    			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    			LogNode logNode = mapper.readValue((byte[])response.getResponse(), LogNode.class);
    			response.setResponse(logNode);
    		}
    	}
    	catch (Exception e)
    	{
    		response = new MonitorResponse("false", e.getMessage());
    	}
    	
    	return response;
    }
    
    /**
     * Fetch a range of log lines.
     * @param host       Host of the log.
     * @param port       Port of the log.
     * @param domain     ZenlaFen domain.
     * @param context    ZenlaFen context.
     * @param offset     Fetch starts at this offset.
     * @param count      Only return as many lines as specified here.
     * @param filter     Only return log lines that match this filter.
     * @return IMonitorResponse    Returns log object.
     */
    public IMonitorResponse logFetch(String host, String port, String domain, String context, String offset, String count, String filter)
    {
    	MonitorResponse response = null;

    	try
    	{
    		// Offset, count and filter go in as path segments in this fixed order; a null argument
    		// becomes the text "null", and the filter text is percent-encoded as one segment.
    		String uri = "http://" + m_configuration.getHost() + ":" +
    																m_configuration.getPort() +
    																"/" + MonitorService.APPLICATION_MONITOR +
    																"/" + MonitorService.OBJECT_LOG +
    																"/" + ACTION_FETCH +
    																"/" + host +
    																"/" + port +
    																"/" + domain +
    																"/" + context +
    																"/" + offset +
    																"/" + count +
    																"/" + URLEncoder.encode(String.valueOf(filter), "UTF-8").replace("+", "%20");
            
    		response = get(uri);
    		
    		if (response.good())
    		{
    			ObjectMapper mapper = new ObjectMapper();
    			mapper = mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
    			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    			LogNode logNode = mapper.readValue((byte[])response.getResponse(), LogNode.class);
    			response.setResponse(logNode);
    		}
    	}
    	catch (Exception e)
    	{
    		response = new MonitorResponse("false", e.getMessage());
    	}
    	
    	return response;
    }
    
    /**
     * Fetch URI used to fetch whole log file.
     * @param host       Host of the log.
     * @param port       Port of the log.
     * @param domain     ZenlaFen domain.
     * @param context    ZenlaFen context.
     * @return IMonitorResponse   Response instance.
     */
    public IMonitorResponse logDownload(String host, String port, String domain, String context)
    {
    	MonitorResponse response = null;

    	try
    	{
    		// Uses the fetch action with no offset, count or filter, unlike logFetch, and parses
    		// the reply as a UriNode.
    		String uri = "http://" + m_configuration.getHost() + ":" +
														m_configuration.getPort() +
														"/" + MonitorService.APPLICATION_MONITOR +
														"/" + MonitorService.OBJECT_LOG +
														"/" + ACTION_FETCH +
														"/" + host +
														"/" + port +
														"/" + domain +
														"/" + context;
    		response = get(uri);
    		
    		if (response.good())
    		{
    			ObjectMapper mapper = new ObjectMapper();
    			mapper = mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
    			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    			UriNode uriNode = mapper.readValue((byte[])response.getResponse(), UriNode.class);
    			response.setResponse(uriNode);
    		}
    	}
    	catch (Exception e)
    	{
    		response = new MonitorResponse("false", e.getMessage());
    	}
    	
    	return response;
    }
    
    /**
     * Backup application data on the instance.
     * @param domain        ZenlaFen domain.
     * @param context       ZenlaFen context.
     * @param interval      Backup interval; only daily, weekly or monthly are accepted.
     * @return IMonitorResponse Success of a failure.
     */
    public IMonitorResponse archiveBackup(String domain, String context, Interval interval)
    {
    	MonitorResponse response = null;

    	try
    	{
    		// Only DAILY, WEEKLY and MONTHLY pass; a null interval throws here and becomes a
    		// failed response in the catch.
    		if ((interval.ordinal() == IMonitorService.Interval.DAILY.ordinal()) ||
    			(interval.ordinal() == IMonitorService.Interval.WEEKLY.ordinal())||
    			(interval.ordinal() == IMonitorService.Interval.MONTHLY.ordinal()))
    		{
    			// The accepted interval goes last, in lower case, e.g. "/weekly".
    			String uri = "http://" + m_configuration.getHost() + ":" +
											m_configuration.getPort() +
											"/" + MonitorService.APPLICATION_MONITOR +
											"/" + MonitorService.OBJECT_APPLICATION +
											"/" + ACTION_ARCHIVE +
											"/" + ACTION_BACKUP +
											"/" + domain +
											"/" + context +
											"/" + interval.name().toLowerCase();

    			// The raw response bytes are returned unparsed.
    			response = get(uri);
    		}
    		else
    		{
    			response = new MonitorResponse("false", "invalid backup interval");
    		}
    	}
    	catch (Exception e)
    	{
    		response = new MonitorResponse("false", e.getMessage());
    	}
    	
    	return response;
    }
    
    /**
     * Delete an archive using the id of the archive.
     * @param domain     ZenlaFen domain.
     * @param context    ZenlaFen context.
     * @param id         Archive object id.
     * @return IMonitorResponse Success of a failure.
     */
    public IMonitorResponse archiveDelete(String domain, String context, String id)
    {
    	MonitorResponse response = null;

    	try
    	{
			String uri = "http://" + m_configuration.getHost() + ":" +
										m_configuration.getPort() +
										"/" + MonitorService.APPLICATION_MONITOR +
										"/" + MonitorService.OBJECT_APPLICATION +
										"/" + ACTION_ARCHIVE +
										"/" + ACTION_DELETE +
										"/" + domain +
										"/" + context + 
										"/" + id;

			// Returns the server's raw bytes on success; nothing here parses them.
			response = get(uri);
    	}
    	catch (Exception e)
    	{
    		response = new MonitorResponse("false", e.getMessage());
    	}
    	
    	return response;
    }
    
    /**
     * Remove the archives of a domain/context.
     * @param domain     ZenlaFen domain.
     * @param context    ZenlaFen context.
     * @return IMonitorResponse Success of a failure.
     */
    public IMonitorResponse archiveRemove(String domain, String context)
    {
    	MonitorResponse response = null;

    	try
    	{
			String uri = "http://" + m_configuration.getHost() + ":" +
										m_configuration.getPort() +
										"/" + MonitorService.APPLICATION_MONITOR +
										"/" + MonitorService.OBJECT_APPLICATION +
										"/" + ACTION_ARCHIVE +
										"/" + ACTION_REMOVE +
										"/" + domain +
										"/" + context;

			response = get(uri);
    	}
    	catch (Exception e)
    	{
    		response = new MonitorResponse("false", e.getMessage());
    	}
    	
    	return response;
    }
    
    /**
     * List all archives in a domain/context.
     * @param domain     ZenlaFen domain.
     * @param context    ZenlaFen context.
     * @return IMonitorResponse Success of a failure.
     */
    public IMonitorResponse archiveList(String domain, String context)
    {
    	MonitorResponse response = null;

    	try
    	{
			// On success the bytes are parsed into an ArchiveCollection.
			String uri = "http://" + m_configuration.getHost() + ":" +
										m_configuration.getPort() +
										"/" + MonitorService.APPLICATION_MONITOR +
										"/" + MonitorService.OBJECT_APPLICATION +
										"/" + ACTION_ARCHIVE +
										"/" + ACTION_LIST +
										"/" + domain +
										"/" + context;

			response = get(uri);
			
			if (response.good())
    		{
    			ObjectMapper mapper = new ObjectMapper();
    			mapper = mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
    			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    			ArchiveCollection archives = mapper.readValue((byte[])response.getResponse(), ArchiveCollection.class);
    			response.setResponse(archives);
    		}
    	}
    	catch (Exception e)
    	{
    		response = new MonitorResponse("false", e.getMessage());
    	}
    	
    	return response;
    }
    
    /**
     * Issue an HTTP GET request.
     * @param uri    URI string.
     * @return MonitorResponse Returns the request response.
     */
    private MonitorResponse get(String uri)
    {
    	MonitorResponse response = null;
    	HttpURLConnection connection = null;
    	InputStream is = null;
    	InputStream es = null;
    	
    	try
    	{
    		LOGGER.info(CLASS_NAME, "get[" + uri + "]");
        	URL monitorUri = new URL(uri);
        	
			// A plain HTTP connection is opened; no timeouts are set, so a host that does not
			// answer can block this call.
			connection = (HttpURLConnection)monitorUri.openConnection();
			
	        connection.setRequestMethod("GET");
	        connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.connect();
	
			// use input or error stream as appropriate based on status code
			byte[] bytes = new byte[1024];
			int bytesRead = 0;
			// Only 200 counts as success; any other status, including other 2xx codes, is read as
			// an error.
			int status = connection.getResponseCode();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			if (status == HttpURLConnection.HTTP_OK)
			{
				try
				{
					is = connection.getInputStream();
				}
				catch (Exception e)
				{	
					return new MonitorResponse("false",e.getMessage());
				}
				
				// read content bytes to the end of the body, with or without a Content-Length
				while ((bytesRead = is.read(bytes)) != -1)
				{
					baos.write(bytes, 0, bytesRead);
				}
				
				// The body is stored as a byte array; callers cast getResponse() to byte[] before
				// parsing.
				response = new MonitorResponse("true", null, baos.toByteArray());
			}
			else
			{
				try
				{
					// getErrorStream can be null when the server sent no body; the resulting
					// exception becomes a failed response.
					es = connection.getErrorStream();
					
					// read error message
					while ((bytesRead = es.read(bytes)) != -1)
					{
						baos.write(bytes, 0, bytesRead);
					}
					
					// Decoded with the platform default charset.
					String errorMessage = new String(baos.toByteArray());
					
					// An empty error body is replaced so callers always get a non-empty message.
					if (errorMessage == null || errorMessage.length() <=0)
					{
						errorMessage = "unkown error";	
					}

					response = new MonitorResponse("false",errorMessage);
				}
				catch (Exception e)
				{
					return new MonitorResponse("false",e.getMessage());
				}
			}
    	}
    	catch (Exception e)
    	{
    		response = new MonitorResponse("false", e.getMessage());
    	}
    	finally
    	{
    		// Cleanup errors are dropped so they never replace the response already built.
    		try
    		{
    			if (connection != null)
    			{
    				connection.disconnect();
    			}
    			
    			if (is != null)
    			{
    				is.close();
    			}
    			
    			if (es != null)
    			{
    				es.close();
    			}
    		}
    		catch (Exception ignore) {}
    	}
    	
    	return response;
    }
}

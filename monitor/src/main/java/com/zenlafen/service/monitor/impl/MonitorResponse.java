package com.zenlafen.service.monitor.impl;

import com.zenlafen.core.common.interfaces.IMonitorResponse;

/**
 * Monitor service response object.
 */
public class MonitorResponse implements IMonitorResponse
{
	/**
	 * Good "true" or failed "false".
	 */
    private String m_status = null;
    
    /**
     * When failed cause of an error.
     */
    private String m_errorMessage = null;
    
    /**
     * If successful the response data. 
     */
    private Object m_response = null;

    /**
     * Default constructor.
     */
    public MonitorResponse()
    {
    }
    
    /**
     * Constructor for a status and an error message.
     * @param status         Return status good "true" or failed "false".
     * @param errorMessage   Error message if status is "false".
     */
    public MonitorResponse(String status, String errorMessage)
    {
        // The response object stays null, so callers must check good() before reading it.
        this.m_status = status;
        this.m_errorMessage = errorMessage;
    }

    /**
     * Constructor for a status and an error message.
     * @param status         Return status good "true" or failed "false".
     * @param errorMessage   Error message if status is "false".
     * @param response       Response to be returned. 
     */
    public MonitorResponse(String status, String errorMessage, Object response)
    {
        this.m_status = status;
        this.m_errorMessage = errorMessage;
        // After a successful get this holds raw bytes, which the typed calls then replace with a
        // parsed model object.
        this.m_response = response;
    }
    
    /**
     * Return true if good.
     * @return boolean
     */
    public boolean good()
    {
    	// Only a case-insensitive "true" counts as good; null or any other text, including "yes",
    	// is a failure.
    	return Boolean.parseBoolean(m_status);
    }

    /**
     * @return the status
     */
    public String getStatus()
    {
        return m_status;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage()
    {
        return m_errorMessage;
    }

    /**
     * @return the response object
     */
    public Object getResponse()
    {
        return m_response;
    }

    /**
     * @param param the status to set
     */
    public void setStatus(String param)
    {
        this.m_status = param;
    }

    /**
     * @param param the errorMessage to set
     */
    public void setErrorMessage(String param)
    {
        this.m_errorMessage = param;
    }

    /**
     * @param param the response to set
     */
    public void setResponse(Object param)
    {
        this.m_response = param;
    }
}

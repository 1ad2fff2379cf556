/*
 * Holds one connector's settings as read from JSON, mostly as raw strings, with a few getters that
 * convert the text on read. The Jackson annotation makes deserialization skip properties the class
 * does not declare, so extra keys in a configuration do not fail the load. The connector, database
 * and collection wrappers compare the permission against RW, and only "rw" in any letter case
 * allows writes.
 */
package com.zenlafen.service.datastore.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorConfiguration {
	private String m_host = null;
	private String m_port = null;
    private String m_driver = null;
	private String m_uri = null;
	private String m_userName = null;
	private String m_password = null;
	private String m_type = null;
	/**
	 * This flag is kept as text; getDoActivate turns it into a boolean only when it is read.
	 */
	private String m_doActivate = null;
	private String m_className = null;
    private String m_isPrimary = null;
    private String m_blobStore = null;
    private String m_blobUri = null;
    private String m_blobCredentials = null;
	private String m_maxConnections = null;
	private String m_minConnections = null;
	private String m_threshold = null;
	private String m_doTest = null;
    private String m_doPopulateMetadata = null;
    private String m_searchPassword = null;
    /**
     * Each entry pairs a host string with a numeric port; the array stays null unless a setter
     * fills it.
     */
    private ServiceAddress[] m_serviceAddresses = null;
	private String m_permission = null;
	private String m_order = null;
    private ConnectorIdentifier m_primaryDelegate = null;
    private ConnectorIdentifier m_secondaryDelegate = null;
    /**
     * This flag defaults to true when the setting is absent, unlike the string-based flags, which
     * read as false when absent.
     */
    private boolean m_useSecondaryForAllRetrieves = true;
    /**
     * The cluster name starts with a non-null default, so getClusterName returns that default when
     * the configuration omits the setting.
     */
    private String m_clusterName = "elasticsearch";

    /**
     * ServiceAddress is a plain bean with a no-argument constructor and setters, so a JSON mapper
     * can fill it; the two-argument constructor builds entries in code.
     */
    public static class ServiceAddress {
        private String host;
        private int port;

        public ServiceAddress() {}

        public ServiceAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

	/**
	 * These are the permission values; the checks compare with equalsIgnoreCase, so "RW" also
	 * grants write access.
	 */
	public static final String RW = "rw";
	public static final String RO = "ro";
	
	public ConnectorConfiguration() {
		super();
	}

	public String getHost()				{ return m_host; }
	public String getPort()				{ return m_port; }
    public String getDriver()            { return m_driver; }
	public String getUri()				{ return m_uri; }
	public String getUserName()			{ return m_userName; }
	public String getPassword()			{ return m_password; }
	public String getType()				{ return m_type; }
	/**
	 * Boolean.parseBoolean yields true only for "true" in any case. Null, empty or any other text
	 * gives false, so "yes" reads as false; getIsPrimary follows the same rule.
	 */
	public boolean getDoActivate()		{ return Boolean.parseBoolean(m_doActivate); }
	public boolean getIsPrimary()		{ return Boolean.parseBoolean(m_isPrimary); }
	public String getClassName()		{ return m_className; }
	public String getBlobStore()        { return m_blobStore; }
	public String getBlobUri()          { return m_blobUri; }
	public String getBlobCredentials()          { return m_blobCredentials; }
	/**
	 * The connection limits and the threshold come back as raw text, so callers must parse them
	 * and handle null themselves.
	 */
	public String getMaxConnections()	{ return m_maxConnections; }
	public String getMinConnections()	{ return m_minConnections; }
	public String getThreshold()		{ return m_threshold; }
	/**
	 * Unlike getDoActivate, this flag is returned as the raw string, not converted to a boolean.
	 */
	public String getDoTest()			{ return m_doTest; }
    public String getDoPopulateMetadata() { return m_doPopulateMetadata; }
    public String getSearchPassword() { return m_searchPassword;  }
    public ServiceAddress[] getServiceAddresses() { return m_serviceAddresses; }
	/**
	 * The order is parsed on every call. "3" returns 3, while a missing value (null) or
	 * non-numeric text such as "first" throws NumberFormatException.
	 */
	public int getOrder()				{ return Integer.parseInt(m_order); }
	public String getPermission()		{ return m_permission; }

    public ConnectorIdentifier getPrimaryDelegate() { return m_primaryDelegate; }
    public ConnectorIdentifier getSecondaryDelegate() { return m_secondaryDelegate; }
    public boolean isUseSecondaryForAllRetrieves() { return m_useSecondaryForAllRetrieves; }

    public String getClusterName() { return m_clusterName; }

	public void setHost(final String param)					{ m_host = param; }
	public void setPort(final String param)					{ m_port = param; }
    public void setDriver(final String param)               { m_driver = param; }
    public void setUri(final String param)					{ m_uri = param; }
	public void setUserName(final String param)				{ m_userName = param; }
	public void setPassword(final String param)				{ m_password = param; }
	public void setType(final String param)					{ m_type = param; }
	public void setDoActivate(final String param)			{ m_doActivate = param; }
	public void setIsPrimary(final String param)			{ m_isPrimary = param; }
	public void setClassName(final String param)			{ m_className = param; }
	public void setBlobStore(final String param)    	    { m_blobStore = param; }
	public void setBlobUri(final String param)    	        { m_blobUri = param; }
	public void setBlobCredentials(final String param)    	        { m_blobCredentials = param; }
    public void setMaxConnections(final String param)		{ m_maxConnections = param; }
	public void setMinConnections(final String param)		{ m_minConnections = param; }
	public void setThreshold(final String param)			{ m_threshold = param; }
	public void setDoTest(final String param)				{ m_doTest = param; }
    public void setDoPopulateMetadata(final String param)   { m_doPopulateMetadata = param; }
    public void setSearchPassword(final String param)   { m_searchPassword = param; }
    /**
     * The array reference is stored as given, without copying, so later changes to the caller's
     * array show through getServiceAddresses.
     */
    public void setServiceAddresses(final ServiceAddress[] param)   { 
    	m_serviceAddresses = param; 
	}
	public void setPermission(final String param)			{ m_permission = param; }
	public void setOrder(final String param)				{ m_order = param; }

    public void setPrimaryDelegate(final ConnectorIdentifier ci) { m_primaryDelegate = ci; }
    public void setSecondaryDelegate(final ConnectorIdentifier ci) { m_secondaryDelegate = ci; }
    public void setUseSecondaryForAllRetrieves(final boolean b) { m_useSecondaryForAllRetrieves = b; }

    public void setClusterName(final String param)   { m_clusterName = param; }
}

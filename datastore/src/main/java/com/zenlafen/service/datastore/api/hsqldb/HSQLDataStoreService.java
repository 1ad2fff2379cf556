/*
 * Registers connectors under a "type.order" key, remembers at most one of them as primary, and
 * supplies the name normalization the HSQLDB classes use for directory, file and table names.
 * addConnector fills the registry, and getConnector and getPrimaryConnector read it.
 */
package com.zenlafen.service.datastore.api.hsqldb;

import com.zenlafen.core.common.interfaces.IConnector;
import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDatabase;
import com.zenlafen.core.common.service.ServiceException;

import java.util.Map;
import java.util.TreeMap;

/**
 * 
 *
 * Data Store Service Endpoint for HSQLDB
 * 
 */
public class HSQLDataStoreService implements IDataStoreService 
{
    public IDatabase createDatabase(String databaseName, String userName, String password) throws ServiceException
    {
        throw new RuntimeException("Not Implemented");
    }
    
    public IDatabase findDatabase(String databaseName, String userName, String password) throws ServiceException
    {
        throw new RuntimeException("Not Implemented");
    }
    public IDatabase findDatabase(String domain, String databaseName, String userName, String password) throws ServiceException
    {
        throw new RuntimeException("Not Implemented");
    }
    public boolean removeDatabase(String databaseName, String userName, String password) throws ServiceException
    {
        throw new RuntimeException("Not Implemented");
    }
    
    private Map<String,IConnector> connectorMap     = new TreeMap<String,IConnector>();
    private IConnector             primaryConnector = null;
    
    /**
     * For example type "hsql" with order 2 gives the key "hsql.2".
     */
    private String getKey(String type, int order)
    {
        return type + "." + Integer.toString(order);
    }
    
    public void addConnector(IConnector c, String cType, int cOrder, boolean isPrimary)
    {
        if( isPrimary )
        {
            // A second primary is rejected before the map is touched, so that connector is not
            // registered under its key either.
            if( primaryConnector != null )
            {
                throw new IllegalStateException("primary connector has already been set");
            }
            else
            {
                primaryConnector = c;
            }
        }
        // A repeated type and order replaces the earlier connector; if that one was primary,
        // primaryConnector still points to it.
        connectorMap.put(getKey(cType,cOrder), c);
    }
    
    public IConnector getPrimaryConnector()
    {
        return primaryConnector;
    }
    
    public IConnector getConnector(String type, int order)
    {
        return connectorMap.get(getKey(type,order));
    }
    
    /**
     * Builds an upper-case name of letters, digits and underscores: a non-letter first character
     * becomes X, a dot becomes an underscore, and any other character outside that set becomes 6.
     * For example "sales.q-1" gives "SALES_Q61", "1db" gives "XDB", and an empty name gives an
     * empty string.
     */
    public static String normalize(String name) 
    {
    	char[] c = name.toCharArray();
    	StringBuffer sb = new StringBuffer();
    	for (int ix = 0; ix < c.length; ix++) {
    		if (ix == 0 && ! Character.isLetter(c[ix])) 			{ sb.append('X'); }
    		else if (Character.isLetterOrDigit(c[ix]) || c[ix] == '_'){ sb.append(c[ix]); }
    		else if (c[ix]=='.') 									{ sb.append('_'); }
    		else 													{ sb.append('6'); }
    	}
    	// Upper-casing after the loop means names differing only in letter case map to the same
    	// result.
    	return sb.toString().toUpperCase();
    }
}

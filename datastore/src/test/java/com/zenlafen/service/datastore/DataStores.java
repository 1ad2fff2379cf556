/*
 * Starts a ZenlaFenServer for tests. It loads the shipped properties file, starts only the logger
 * and datastore activators, and, when connector JSON strings are given, uses them in place of the
 * shipped datastore configuration. Each instance owns one server, so each start call is paired
 * with stop on the same instance. The static helpers build maps and drain cursors into lists.
 */
package com.zenlafen.service.datastore;

import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.service.ZenlaFenServer;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the logger and datastore services of the shipped configuration, with another datastore
 * configuration when one is given, and reads cursors.
 */
public class DataStores
{
    public static final String  HSQLDB  = "{\"type\":\"hsqldb\",\"order\":\"1\",\"className\":\"com.zenlafen.service.datastore.api.hsqldb.HSQLConnector\","
                                        + "\"doActivate\":\"true\",\"isPrimary\":\"true\",\"permission\":\"rw\",\"blobStore\":\"file\",\"blobUri\":\"blobs\"}";

    private final ZenlaFenServer    m_server    = new ZenlaFenServer();

    public static Properties shipped() throws Exception
    {
        Properties properties = new Properties();
        // The path is relative to the working directory, two levels up. Run from any other
        // directory, the FileReader throws FileNotFoundException.
        try (Reader reader = new FileReader("../../conf/zenlafen.properties"))
        {
            properties.load(reader);
        }
        return properties;
    }

    public IDataStoreService start(String... connectors) throws Exception
    {
        Properties properties = shipped();
        // Replaces whatever activator list the shipped file holds, so only these two services
        // start.
        properties.setProperty(ZenlaFenServer.PROPERTY_ACTIVATORS, "com.zenlafen.service.logger.activator.Activator,com.zenlafen.service.datastore.activator.Activator");
        // Without arguments the shipped datastore configuration stays in effect.
        if (connectors.length > 0)
        {
            // Each argument must be one complete JSON object. They are joined with commas inside
            // the array, so two arguments a and b give [a,b].
            properties.setProperty("com.zenlafen.service.datastore.configuration", "{\"connectorConfigurations\":[" + String.join(",", connectors) + "]}");
        }
        return (IDataStoreService) m_server.start(properties).serviceContext().getService(IDataStoreService.class.getName());
    }

    public void stop()
    {
        m_server.stop();
    }

    public static Map<String, Object> map(Object... pairs)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        // Arguments alternate key, value: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
        // throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int ix = 0; ix < pairs.length; ix += 2) map.put((String) pairs[ix], pairs[ix + 1]);
        return map;
    }

    /**
     * Drains the cursor, so it cannot be read again afterwards.
     */
    public static List<Object> list(IObjectCursor cursor)
    {
        List<Object> list = new ArrayList<Object>();
        while (cursor.hasNext()) list.add(cursor.next());
        return list;
    }

    /**
     * Keeps the keys in the order the cursor yields them. Tests compare that order against sorted
     * lists.
     */
    public static List<String> keys(IKeyValueCursor cursor)
    {
        List<String> keys = new ArrayList<String>();
        while (cursor.hasNext()) keys.add(cursor.next().getKey());
        return keys;
    }
}

package com.zenlafen.service.directory.impl;

import com.zenlafen.core.common.interfaces.IDirectoryService;
import com.zenlafen.core.common.interfaces.ISerializer;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.serializer.SerializerFactory;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.nio.common.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings (
{
    "unused"
}
)
public class DirectoryService implements IDirectoryService, IService, Literals
{
    private static final String           CLASS_NAME           = DirectoryService.class.getName ();
    private ZenlaFenContext             m_context            = null;
    private DirectoryConfiguration        m_configuration      = null;
    private static final String           ACTION_METADATA      = "metadata";
    private static final String           COLLECTION_MASTER    = "master";
    private static final String           COLLECTION_DEVELOPER = "developer";
    private static final String           COLLECTION_MACHINE   = "machine";
    private static final String           COLLECTION_JVM       = "jvm";
    private static final String           COLLECTION_APPLICATION = "application";
    private static final String           COLLECTION_ENGINE      = "engine";

    ///////////////////// METHODS BEGIN
    /**
     * default constructor.
     *
     */
    public DirectoryService ()
    {

    }   // public DirectoryService

    /**
     * start method for this service.
     * reads the directory configuration from the context
     * and registers this service.
     *
     */
    @Override
    @SuppressWarnings ("boxing")
    public void start (final ZenlaFenContext context) throws ServiceException
    {
        try
        {
            m_context              = context;
            final ObjectMapper mapper = new ObjectMapper ();
            // Fails with an exception, turned into ServiceException below, if the property is
            // absent or not valid JSON for DirectoryConfiguration.
            m_configuration        = mapper.readValue (context.getProperty ("com.zenlafen.service.directory.configuration"), DirectoryConfiguration.class);
            LOGGER.info (CLASS_NAME, "service started");
            // Registration comes last so callers never see the service before its configuration is
            // loaded.
            context.serviceContext ().register (IDirectoryService.class.getName (), this);
        }   // try
        catch (final Exception e)
        {
            LOGGER.logStackTrace (e);
            throw new ServiceException (e.getMessage ());
        }   // catch (final Exception e)
    }   // public void start

    /**
     * stop method.
     *
     */
    @Override
    public void stop (final ZenlaFenContext context) throws ServiceException
    {
        try
        {
            // Unregisters by the same interface name used at start.
            context.serviceContext ().unregister (IDirectoryService.class.getName ());
        }   // try
        catch (final Exception e)
        {
            LOGGER.logStackTrace (e);
            throw new ServiceException (e.getMessage ());
        }   // catch (final Exception e)
    }   // public void stop

    /**
     * get an Object from the developer collection under key.
     *
     */
    @Override
    public Object getDeveloper (final String key)
    {
        return get (COLLECTION_DEVELOPER, key);
    }   // public Object getDeveloper

    /**
     * get an Object from the master collection under key.
     *
     */
    @Override
    public Object getMaster (final String key)
    {
        return get (COLLECTION_MASTER, key);
    }   // public Object getMaster

    /**
     * get an Object from the machine collection under key.
     *
     */
    @Override
    public Object getMachine (final String key)
    {
        return get (COLLECTION_MACHINE, key);
    }   // public Object getMachine

    /**
     * get an Object from the jvm collection under key.
     *
     */
    @Override
    public Object getJvm (final String key)
    {
        return get (COLLECTION_JVM, key);
    }   // public Object getJvm

    /**
     * get an Object from the application collection under key.
     *
     */
    @Override
    public Object getApplication (final String key)
    {
        return get (COLLECTION_APPLICATION, key);
    }   // public Object getApplication

    /**
     * get an Object from the engine collection under key.
     *
     */
    @Override
    public Object getEngine (final String key)
    {
        return get (COLLECTION_ENGINE, key);
    }   // public Object getEngine

    /**
     * put an Object into the developer collection under key.
     *
     */
    @Override
    public boolean putDeveloper (final String key, final Object o)
    {
        return put (COLLECTION_DEVELOPER, key, o);
    }   // public boolean putDeveloper

    /**
     * put an Object into the master collection under key.
     *
     */
    @Override
    public boolean putMaster (final String key, final Object o)
    {
        return put (COLLECTION_MASTER, key, o);
    }   // public boolean putMaster

    /**
     * put an Object into the machine collection under key.
     *
     */
    @Override
    public boolean putMachine (final String key, final Object o)
    {
        return put (COLLECTION_MACHINE, key, o);
    }   // public boolean putMachine

    /**
     * put an Object into the jvm collection under key.
     *
     */
    @Override
    public boolean putJvm (final String key, final Object o)
    {
        return put (COLLECTION_JVM, key, o);
    }   // public boolean putJvm

    /**
     * put an Object into the application collection under key.
     *
     */
    @Override
    public boolean putApplication (final String key, final Object o)
    {
        return put (COLLECTION_APPLICATION, key, o);
    }   // public boolean putApplication

    /**
     * put an Object into the engine collection under key.
     *
     */
    @Override
    public boolean putEngine (final String key, final Object o)
    {
        return put (COLLECTION_ENGINE, key, o);
    }   // public boolean putEngine

    // Returns null for any failure, including a non-success status, network errors or a failed
    // parse, so null cannot be told apart from a stored null.
    private Object get (final String collection, final String key)
    {
        Object o                       = null;
        HttpURLConnection connection   = null;
        URL directoryUrl               = null;
        InputStream is                 = null;
        try
        {
            // The key is appended without URL encoding; a key containing '/' or '?' changes the
            // path or query.
            final String url = "http://" + m_configuration.getHost () + "/" + m_configuration.getContext () + "/" + ACTION_METADATA + "/" + collection + "/" + key;
            LOGGER.info (CLASS_NAME, "get" + "[" + url + "]");
            directoryUrl = new URL (url);
            connection   = (HttpURLConnection) directoryUrl.openConnection ();
            connection.setRequestMethod ("GET");
            connection.setDoInput (true);
            connection.setUseCaches (false);
            // getInputStream throws for error statuses such as 404, which is why it is wrapped to
            // return null.
            connection.connect ();
            try
            {
                is = connection.getInputStream ();
            }   // try
            catch (final Exception ignore)
            {
                return null;
            }   // catch (final Exception ignore)
            byte[] bytes                 = new byte [1024];
            int bytesRead                = -1;
            final ByteArrayOutputStream baos = new ByteArrayOutputStream ();
            // Reads to the end of the body, so a chunked response without Content-Length is read
            // whole.
            while ((bytesRead = is.read (bytes)) != -1)
            {
                baos.write (bytes, 0, bytesRead);
            }   // while
            // Decoded as UTF-8, the charset of the directory's JSON.
            final String json               = new String (baos.toByteArray (), StandardCharsets.UTF_8);
            // The serializer is picked by the response Content-Type, so the directory decides the
            // format.
            final ISerializer serializer    = SerializerFactory.get (connection.getHeaderField ("Content-Type"));
            o                              = serializer.deserialize (json);
        }   // try
        catch (final Exception e)
        {
            return null;
        }   // catch (final Exception e)
        finally
        {
            try
            {
                if (connection != null)
                    connection.disconnect ();
                if (is != null)
                    is.close ();
            }
            catch (final Exception ignore)
            {
            }   // catch (final Exception ignore)
        }   // finally
        return o;
    }   // private Object get

    // Returns true only when the POST answers 200; every exception gives false.
    private boolean put (final String collection, final String key, final Object o)
    {
        HttpURLConnection connection = null;
        OutputStream os              = null;
        URL directoryUrl             = null;
        boolean didPut               = true;
        try
        {
            final String url = "http://" + m_configuration.getHost () + "/" + m_configuration.getContext () + "/" + ACTION_METADATA + "/" + collection + "/" + key;
            LOGGER.info (CLASS_NAME, "put" + "[" + url + "]");
            directoryUrl = new URL (url);
            connection   = (HttpURLConnection) directoryUrl.openConnection ();
            connection.setRequestMethod ("POST");
            connection.setDoInput (true);
            connection.setDoOutput (true);
            connection.setUseCaches (false);
            // Same JSON content type is used for the header and for choosing the serializer, so
            // body and header agree.
            connection.setRequestProperty ("Content-Type", MimeTypes.getContentType ("json"));
            os                            = connection.getOutputStream ();
            ISerializer serializer        = SerializerFactory.get (MimeTypes.getContentType ("json"));
            final String s               = serializer.serialize (o);
            // Encoded as UTF-8, the charset get reads back.
            final byte[] bytes           = s.getBytes (StandardCharsets.UTF_8);
            os.write (bytes);
            // getResponseCode sends the request, so the body must be fully written before this
            // call.
            if (connection.getResponseCode () != HttpURLConnection.HTTP_OK)
                didPut = false;
        }   // try
        catch (final Exception e)
        {
            return false;
        }   // catch (final Exception e)
        finally
        {
            try
            {
                if (connection != null)
                    connection.disconnect ();
                if (os != null)
                    os.close ();
            }
            catch (final Exception ignore)
            {
            }   // catch (final Exception ignore)
        }   // finally
        return didPut;
    }   // private boolean put
}   // public class DirectoryService

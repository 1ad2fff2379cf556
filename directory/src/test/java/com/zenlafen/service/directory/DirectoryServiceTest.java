/*
 * Tests the directory client service against three HTTP endpoints: a local stub on port 8044, a
 * chunked-response server built here and an unreachable address. start() loads the shared
 * properties file, enables only the directory activator and can override the host configuration.
 * stop() shuts the server after each test. roundTrip puts a small map under "<collection>-key" and
 * reads it back with the matching getter.
 */
package com.zenlafen.service.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenlafen.core.common.interfaces.IDirectoryService;
import com.zenlafen.core.common.service.ZenlaFenServer;
import com.zenlafen.stubs.directory.DirectoryServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

public class DirectoryServiceTest
{
    private final ZenlaFenServer    m_server    = new ZenlaFenServer();

    private IDirectoryService start(String configuration) throws Exception
    {
        Properties properties = new Properties();
        // The path is relative to the working directory, two levels above it.
        try (Reader reader = new FileReader("../../conf/zenlafen.properties"))
        {
            properties.load(reader);
        }
        properties.setProperty(ZenlaFenServer.PROPERTY_ACTIVATORS, "com.zenlafen.service.directory.activator.Activator");
        // A null argument keeps whatever configuration the properties file gives.
        if (configuration != null) properties.setProperty("com.zenlafen.service.directory.configuration", configuration);
        return (IDirectoryService) m_server.start(properties).serviceContext().getService(IDirectoryService.class.getName());
    }

    @After
    public void stop()
    {
        m_server.stop();
    }

    @Test
    public void putsAndGetsObjectsInEachCollection() throws Exception
    {
        // Started before the service and stopped in finally, so the port is freed even when an
        // assertion fails.
        DirectoryServer directory = new DirectoryServer(8044);
        try
        {
            IDirectoryService service = start(null);
            roundTrip("master", service::putMaster, service::getMaster);
            roundTrip("developer", service::putDeveloper, service::getDeveloper);
            roundTrip("machine", service::putMachine, service::getMachine);
            roundTrip("jvm", service::putJvm, service::getJvm);
            roundTrip("application", service::putApplication, service::getApplication);
            roundTrip("engine", service::putEngine, service::getEngine);
            // developer-key was put only into the developer collection, so the master getter must
            // not see it.
            assertNull(service.getMaster("developer-key"));
            assertNull(service.getMaster("missing"));
        }
        finally
        {
            directory.stop();
        }
    }

    private static void roundTrip(String collection, BiPredicate<String, Object> put, Function<String, Object> get)
    {
        assertTrue(put.test(collection + "-key", Map.of("name", collection, "size", 3)));
        assertEquals(Map.of("name", collection, "size", 3), get.apply(collection + "-key"));
    }

    @Test
    public void readsAChunkedAnswerWithoutContentLength() throws Exception
    {
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort().
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of 0 makes the JDK server use chunked transfer encoding, so the response
            // carries no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                // The é is sent as two UTF-8 bytes, and the client must decode them back into one
                // character.
                out.write("{\"name\":\"caf\u00e9\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        chunked.start();
        try
        {
            IDirectoryService service = start("{\"host\":\"127.0.0.1:" + chunked.getAddress().getPort() + "\",\"context\":\"directory\"}");
            assertEquals(Map.of("name", "caf\u00e9"), service.getMachine("m1"));
        }
        finally
        {
            chunked.stop(0);
        }
    }

    @Test
    public void failsQuietlyWhenTheServerCannotBeReached() throws Exception
    {
        // Nothing listens on port 1 on loopback here; put must report false and get must return
        // null rather than throw.
        IDirectoryService service = start("{\"host\":\"127.0.0.1:1\",\"context\":\"directory\"}");
        assertFalse(service.putMachine("m1", Map.of("cores", 2)));
        assertNull(service.getMachine("m1"));
    }
}

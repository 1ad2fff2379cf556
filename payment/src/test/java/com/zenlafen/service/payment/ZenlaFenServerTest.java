/*
 * Starts a ZenlaFenServer from the properties file under conf and checks that each of the five
 * service interfaces in SERVICES can be looked up in its service context, then that none of them
 * can be after stop.
 */
package com.zenlafen.service.payment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zenlafen.core.common.interfaces.IDataStoreService;
import com.zenlafen.core.common.interfaces.IDirectoryService;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.interfaces.IMonitorService;
import com.zenlafen.core.common.interfaces.IPaymentService;
import com.zenlafen.core.common.service.ServiceContext;
import com.zenlafen.core.common.service.ZenlaFenServer;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.Test;

public class ZenlaFenServerTest
{
    private static final String[] SERVICES = {ILoggerService.class.getName(), IDataStoreService.class.getName(),
            IDirectoryService.class.getName(), IMonitorService.class.getName(), IPaymentService.class.getName()};

    @Test
    public void startsEveryServiceWithTheShippedConfigurationAndStopsThem() throws Exception
    {
        Properties properties = new Properties();
        // The relative path is resolved against the JVM's working directory, so the test finds the
        // file only when run from two levels below the folder that holds conf.
        try (Reader reader = new FileReader("../../conf/zenlafen.properties"))
        {
            properties.load(reader);
        }
        ZenlaFenServer server = new ZenlaFenServer();
        // the datastore and payment activators fetch the logger service at start, so they
        // register only when the logger started before them
        ServiceContext services = server.start(properties).serviceContext();
        for (String name : SERVICES) assertNotNull(name, services.getService(name));
        server.stop();
        // This queries the same ServiceContext taken before stop, so it checks that stopping
        // unregisters every service.
        for (String name : SERVICES) assertNull(name, services.getService(name));
    }
}

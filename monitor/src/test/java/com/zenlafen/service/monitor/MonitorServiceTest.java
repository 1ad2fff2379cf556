/*
 * Tests the monitor service together with the logger service and a stub monitor server, all
 * sharing one deploy directory. start() wipes that directory, enables the logger and monitor
 * activators, registers the acme.shop domain logger and starts the stub. stop() stops the stub
 * before the server. The main test writes three records and reads them back as a tail, as filtered
 * fetches and as a download, then takes archives through backup, list, delete and removal. The
 * second test checks how failures are reported.
 */
package com.zenlafen.service.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlafen.apps.common.monitor.model.ArchiveCollection;
import com.zenlafen.apps.common.monitor.model.InstanceStatus;
import com.zenlafen.apps.common.monitor.model.UriNode;
import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.interfaces.IMonitorResponse;
import com.zenlafen.core.common.interfaces.IMonitorService;
import com.zenlafen.core.common.service.ServiceContext;
import com.zenlafen.core.common.service.ZenlaFenServer;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.service.logger.impl.LogNode;
import com.zenlafen.stubs.monitor.MonitorServer;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MonitorServiceTest
{
    private final ZenlaFenServer    m_server    = new ZenlaFenServer();
    private final File              m_deploy    = new File("deploy-monitor").getAbsoluteFile();
    private MonitorServer           m_monitor;
    private IMonitorService         m_service;
    private ILogger                 m_logger;

    @Before
    public void start() throws Exception
    {
        FileUtil.deleteDirectory(m_deploy);
        Properties properties = new Properties();
        try (Reader reader = new FileReader("../../conf/zenlafen.properties"))
        {
            properties.load(reader);
        }
        properties.setProperty(ZenlaFenServer.PROPERTY_DEPLOY, m_deploy.getPath());
        // The logger activator is listed because start() needs its service to register acme.shop.
        properties.setProperty(ZenlaFenServer.PROPERTY_ACTIVATORS, "com.zenlafen.service.logger.activator.Activator,com.zenlafen.service.monitor.activator.Activator");
        ServiceContext services = m_server.start(properties).serviceContext();
        m_service = (IMonitorService) services.getService(IMonitorService.class.getName());
        ILoggerService loggers = (ILoggerService) services.getService(ILoggerService.class.getName());
        loggers.register("acme.shop", Arrays.asList("file"));
        m_logger = loggers.getLogger("acme", "shop");
        // The stub is given the same deploy directory that the services write into.
        m_monitor = new MonitorServer(m_deploy);
    }

    @After
    public void stop()
    {
        m_monitor.stop();
        m_server.stop();
    }

    @Test
    public void answersStatusLogsAndArchivesFromTheMonitorServer() throws Exception
    {
        IMonitorResponse status = m_service.instanceStatus();
        assertTrue(status.good());
        // A live instance must report at least one available processor.
        assertTrue(((InstanceStatus) status.getResponse()).getAvailableProcessors() > 0);

        m_logger.info("M", "one");
        m_logger.warn("M", "two");
        m_logger.error("M", "three");
        // logTail counts one record of each level written above; host, port, domain and name
        // together address the acme.shop log.
        LogNode tail = (LogNode) m_service.logTail("127.0.0.1", "8080", "acme", "shop").getResponse();
        assertEquals(Arrays.asList(1L, 1L, 1L), Arrays.asList(tail.getTotalInfoRecords(), tail.getTotalWarnRecords(), tail.getTotalErrorRecords()));
        assertEquals(3, Files.readAllLines(new File(tail.getDirectory(), tail.getFileName()).toPath()).size());
        // A fetch with offset "1", count "5" and filter "ERROR" counts only the error record.
        LogNode fetch = (LogNode) m_service.logFetch("127.0.0.1", "8080", "acme", "shop", "1", "5", "ERROR").getResponse();
        assertEquals(Arrays.asList(0L, 0L, 1L), Arrays.asList(fetch.getTotalInfoRecords(), fetch.getTotalWarnRecords(), fetch.getTotalErrorRecords()));
        // A filter that matches no line yields zero for every counter.
        fetch = (LogNode) m_service.logFetch("127.0.0.1", "8080", "acme", "shop", "0", "5", "INFO | a/M").getResponse();
        assertEquals(Arrays.asList(0L, 0L, 0L), Arrays.asList(fetch.getTotalInfoRecords(), fetch.getTotalWarnRecords(), fetch.getTotalErrorRecords()));
        UriNode download = (UriNode) m_service.logDownload("127.0.0.1", "8080", "acme", "shop").getResponse();
        // The download URI is a file URI pointing at the three-line log.
        assertEquals(3, Files.readAllLines(new File(URI.create(download.getUri())).toPath()).size());

        assertTrue(m_service.archiveBackup("acme", "shop", IMonitorService.Interval.DAILY).good());
        IMonitorResponse list = m_service.archiveList("acme", "shop");
        // The first archive id names a folder under archive/acme/shop that holds a copy of the
        // domain log.
        String id = ((ArchiveCollection) list.getResponse()).getArchives().get(0);
        assertTrue(new File(m_deploy, "archive/acme/shop/" + id + "/logs/acme.shop.log").isFile());
        assertTrue(m_service.archiveDelete("acme", "shop", id).good());
        assertTrue(m_service.archiveBackup("acme", "shop", IMonitorService.Interval.WEEKLY).good());
        // Weekly backups get an id ending in ".weekly".
        assertTrue(((ArchiveCollection) m_service.archiveList("acme", "shop").getResponse()).getArchives().get(0).endsWith(".weekly"));
        assertTrue(m_service.archiveRemove("acme", "shop").good());
        // archiveRemove clears every archive for the domain, leaving an empty list.
        assertEquals(0, ((ArchiveCollection) m_service.archiveList("acme", "shop").getResponse()).getArchives().size());
    }

    @Test
    public void failsOnANullIntervalAndCarriesTheServersError()
    {
        // A null interval comes back as a failed response rather than an exception.
        assertFalse(m_service.archiveBackup("acme", "shop", null).good());
        IMonitorResponse missing = m_service.archiveDelete("acme", "shop", "nothing");
        assertFalse(missing.good());
        assertEquals("false", missing.getStatus());
        // The status "false" and the message come back as the server sent them for an unknown
        // archive id.
        assertEquals("no archive[nothing]", missing.getErrorMessage());
    }
}

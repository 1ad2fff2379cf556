/*
 * Tests the logger service with file and standard output targets: line format, counters, paged and
 * filtered reads, rotation into gzip, per-domain logs, clones and the error list. start() wipes a
 * deploy directory named after the test, enables only the logger activator and passes the JSON
 * configuration. stop() shuts the server. Because the directory is wiped first, each test's
 * counters and files begin from that test's own writes.
 */
package com.zenlafen.service.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlafen.core.common.interfaces.ILogNode;
import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.service.ZenlaFenServer;
import com.zenlafen.core.common.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class LoggerServiceTest
{
    private final ZenlaFenServer    m_server    = new ZenlaFenServer();
    private File                    m_deploy;

    private ILoggerService start(String name, String configuration) throws Exception
    {
        // Each test gets its own directory, e.g. deploy-levels, so tests never see each other's
        // logs.
        m_deploy = new File("deploy-" + name).getAbsoluteFile();
        FileUtil.deleteDirectory(m_deploy);
        Properties properties = new Properties();
        properties.setProperty(ZenlaFenServer.PROPERTY_DEPLOY, m_deploy.getPath());
        properties.setProperty(ZenlaFenServer.PROPERTY_ACTIVATORS, "com.zenlafen.service.logger.activator.Activator");
        properties.setProperty("com.zenlafen.service.logger.configuration", configuration);
        return (ILoggerService) m_server.start(properties).serviceContext().getService(ILoggerService.class.getName());
    }

    @After
    public void stop()
    {
        m_server.stop();
    }

    @Test
    public void logsEachLevelToFileAndStandardOutput() throws Exception
    {
        ILoggerService service = start("levels", "{\"maxSize\":\"1000000\",\"targets\":[\"file\",\"sysout\"]}");
        ILogger logger = service.getLogger();
        // Reading from this offset skips any records written before this point.
        long before = logger.totalRecords();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer to capture the sysout target, then restored in
        // finally so later output still reaches the console.
        System.setOut(new PrintStream(captured, true));
        try
        {
            logger.trace("T", "one");
            logger.info("I", "two");
            logger.warn("W", "three");
            logger.error("E", "four");
        }
        finally
        {
            System.setOut(out);
        }
        List<String> lines = logger.read(before, 10, "ALL");
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("TRACE | T | ") && lines.get(0).endsWith(" | one"));
        assertTrue(lines.get(3).startsWith("ERROR | E | ") && lines.get(3).endsWith(" | four"));
        // The sysout target must print exactly the lines the file holds, each followed by the
        // platform line separator.
        assertEquals(String.join(System.lineSeparator(), lines) + System.lineSeparator(), captured.toString());
        assertEquals(new File(m_deploy, "logs/zenlafen.log").length(), logger.size());
        // Of the four records, one is WARN and one is ERROR; those two totals are not offset by
        // before, so they assume no earlier warnings or errors.
        assertEquals(Arrays.asList(4L, 1L, 1L), Arrays.asList(logger.totalRecords() - before, logger.totalWarnRecords(), logger.totalErrorRecords()));
        assertEquals(1, logger.errorRecords().size());

        service.register("acme.shop", Arrays.asList("file"));
        // A logger registered as acme.shop writes under domain/acme/shop/logs, apart from the main
        // log.
        service.getLogger("acme", "shop").info("S", "domain line");
        assertEquals(1, Files.readAllLines(new File(m_deploy, "domain/acme/shop/logs/acme.shop.log").toPath()).size());
    }

    @Test
    public void rotatesIntoAGzipBesideTheLog() throws Exception
    {
        ILogger logger = start("rotate", "{\"doRotate\":\"true\",\"maxSize\":\"400\",\"targets\":[\"file\"]}").getLogger();
        // With maxSize 400, ten short lines exceed the limit, so rotation must start.
        for (int ix = 0; ix < 10; ix++) logger.info("R", "line " + ix);
        File logs = new File(m_deploy, "logs");
        long deadline = System.currentTimeMillis() + 10000;
        while (logs.list((d, n) -> n.endsWith(".gz")).length == 0 && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(logs.list((d, n) -> n.endsWith(".gz")).length > 0);
        List<String> lines = logger.read(0, 10, "ALL");
        assertTrue(lines.size() < 10 && lines.stream().anyMatch(line -> line.endsWith("line 9")));
    }

    @Test
    public void readsPagesWithoutOverlapFiltersAndCapsAtAThousand() throws Exception
    {
        ILoggerService service = start("read", "{\"maxSize\":\"100000000\",\"targets\":[\"file\"]}");
        service.register("acme.read", Arrays.asList("file"));
        ILogger logger = service.getLogger("acme.read");
        // Every tenth record is WARN, giving 110 warnings among 1100 records.
        for (int ix = 1; ix <= 1100; ix++)
        {
            if (ix % 10 == 0) logger.warn("P", "n" + ix);
            else logger.info("P", "n" + ix);
        }
        assertEquals(5, logger.read(0, 5, "ALL").size());
        List<String> second = logger.read(5, 5, "ALL");
        assertEquals(5, second.size());
        // Offsets are zero-based record counts: offset 5 with count 5 returns n6 to n10.
        assertTrue(second.get(0).endsWith(" n6") && second.get(4).endsWith(" n10"));
        // Asking for 5000 lines yields 1000, so reads are capped at that many.
        assertEquals(1000, logger.read(0, 5000, "ALL").size());
        List<String> warnings = logger.read(0, 100, "WARN");
        // Offset and count cover records before filtering: records n1 to n100 hold ten warnings,
        // n10 to n100.
        assertEquals(10, warnings.size());
        assertTrue(warnings.get(0).endsWith(" n10"));
    }

    @Test
    public void clonesTheLogUnderTheDomain() throws Exception
    {
        ILoggerService service = start("clone", "{\"maxSize\":\"1000000\",\"targets\":[\"file\"]}");
        service.register("acme.shop", Arrays.asList("file"));
        ILogger logger = service.getLogger("acme.shop");
        logger.info("C", "first");
        logger.error("C", "second");
        ILogNode node = logger.clone("acme", "shop");
        File clone = new File(node.getDirectory(), node.getFileName());
        // The clone is placed under the domain's logs directory in the deploy tree.
        assertEquals(new File(m_deploy, "domain/acme/shop/logs").getPath(), node.getDirectory());
        assertEquals(2, Files.readAllLines(clone.toPath()).size());
        assertEquals(clone.length(), node.getSize());
        // One of the two cloned lines is an error, so the clone's counters match its content.
        assertEquals(1, node.getTotalErrorRecords());
        // wipe deletes the file given by directory and file name.
        logger.wipe(node.getDirectory(), node.getFileName());
        assertTrue(!clone.exists());
    }

    @Test
    public void keepsTheLastHundredErrors() throws Exception
    {
        ILogger logger = start("errors", "{\"maxSize\":\"1000000\",\"targets\":[\"file\"]}").getLogger();
        for (int ix = 1; ix <= 105; ix++) logger.error("E", "e" + ix);
        List<String> errors = logger.errorRecords();
        assertEquals(100, errors.size());
        // The list keeps 100 slots filled in turn: e1 to e100 fill slots 0 to 99, then e101 to
        // e105 overwrite slots 0 to 4, so slot 4 holds e105 and slot 5 still holds e6.
        assertTrue(errors.get(4).endsWith(" e105"));
        assertTrue(errors.get(5).endsWith(" e6"));
    }
}

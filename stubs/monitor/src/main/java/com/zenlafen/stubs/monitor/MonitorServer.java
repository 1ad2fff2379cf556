// Stand-in for the monitor server, which commands other machines: it answers from this machine's JVM and deploy directory.
package com.zenlafen.stubs.monitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.service.logger.impl.LogNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Serves http://127.0.0.1:8043/monitor/...: instance status, a domain context's log (tail, fetch,
 * download) and archives of its deploy folder (backup, list, delete, remove).
 */
public class MonitorServer
{
    private final ObjectMapper  m_mapper    = new ObjectMapper().setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
    private final File          m_deploy;
    private final HttpServer    m_server;

    public MonitorServer(File deploy) throws IOException
    {
        m_deploy = deploy;
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8043), 0);
        m_server.createContext("/monitor/", this::handle);
        m_server.start();
    }

    /**
     * args[0]: the deploy directory, default "deploy".
     */
    public static void main(String[] args) throws IOException
    {
        new MonitorServer(new File(args.length > 0 ? args[0] : "deploy"));
    }

    public void stop()
    {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String[] path = exchange.getRequestURI().getRawPath().substring("/monitor/".length()).split("/");
        for (int ix = 0; ix < path.length; ix++) path[ix] = URLDecoder.decode(path[ix], StandardCharsets.UTF_8);
        try
        {
            Object answer = answer(path);
            if (answer == null) send(exchange, 404, "no such request: " + exchange.getRequestURI().getPath());
            else send(exchange, 200, answer instanceof String ? (String) answer : m_mapper.writeValueAsString(answer));
        }
        catch (Exception e)
        {
            send(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    private Object answer(String[] path) throws IOException
    {
        if (path.length >= 5 && path[0].equals("application") && path[1].equals("archive"))
        {
            return archive(path[2], path[3], path[4], path.length == 6 ? path[5] : null);
        }
        String route = String.join("/", Arrays.copyOf(path, Math.min(2, path.length))) + "/" + path.length;
        switch (route)
        {
            case "instance/status/2":
                return status();
            case "log/tail/6":
                return copy(path[4], path[5], readLog(path[4], path[5]));
            case "log/fetch/9":
                return copy(path[4], path[5], fetch(readLog(path[4], path[5]), Long.parseLong(path[6]), Long.parseLong(path[7]), path[8]));
            case "log/fetch/6":
                return Map.of("uri", logFile(path[4], path[5]).toURI().toString());
            default:
                return null;
        }
    }

    private Map<String, Object> status()
    {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> status = new HashMap<String, Object>();
        status.put("freeMemory", runtime.freeMemory());
        status.put("totalMemory", runtime.totalMemory());
        status.put("maxMemory", runtime.maxMemory());
        status.put("availableProcessors", runtime.availableProcessors());
        status.put("upTime", ManagementFactory.getRuntimeMXBean().getUptime());
        return status;
    }

    private File logFile(String domain, String context)
    {
        return new File(m_deploy, "domain/" + domain + "/" + context + "/logs/" + domain + "." + context + ".log");
    }

    private List<String> readLog(String domain, String context) throws IOException
    {
        return Files.readAllLines(logFile(domain, context).toPath());
    }

    /**
     * Lines offset+1 to offset+count (at most 1000) that start with filter, or all of them for ALL.
     */
    private static List<String> fetch(List<String> lines, long offset, long count, String filter)
    {
        List<String> fetched = new ArrayList<String>();
        for (long ix = offset; ix < Math.min(lines.size(), offset + Math.min(count, 1000)); ix++)
        {
            String line = lines.get((int) ix);
            if (filter.equals("ALL") || line.trim().startsWith(filter)) fetched.add(line);
        }
        return fetched;
    }

    /**
     * Writes the lines into a new file under the domain's logs and describes it.
     */
    private LogNode copy(String domain, String context, List<String> lines) throws IOException
    {
        File directory = logFile(domain, context).getParentFile();
        File copy = new File(directory, UUID.randomUUID().toString() + ".log");
        Files.write(copy.toPath(), lines);
        LogNode node = new LogNode();
        node.setSize(copy.length());
        node.setFileName(copy.getName());
        node.setDirectory(directory.getAbsolutePath());
        node.setTotalInfoRecords(lines.stream().filter(line -> line.startsWith("INFO")).count());
        node.setTotalWarnRecords(lines.stream().filter(line -> line.startsWith("WARN")).count());
        node.setTotalErrorRecords(lines.stream().filter(line -> line.startsWith("ERROR")).count());
        return node;
    }

    /**
     * backup copies the domain context's deploy folder into a new archive and answers its id, the
     * time then the interval (20260101120000000.weekly); list answers the ids; delete removes one
     * archive; remove all of them.
     */
    private Object archive(String action, String domain, String context, String id) throws IOException
    {
        File archives = new File(m_deploy, "archive/" + domain + "/" + context);
        switch (action)
        {
            case "backup":
                String newId = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + (id == null ? "" : "." + id);
                archives.mkdirs();
                copyTree(new File(m_deploy, "domain/" + domain + "/" + context).toPath(), new File(archives, newId).toPath());
                return newId;
            case "list":
                String[] ids = archives.list();
                List<String> list = (ids == null) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ids));
                list.sort(null);
                return Map.of("archives", list);
            case "delete":
                File archive = new File(archives, id);
                if (!archive.exists()) throw new IOException("no archive[" + id + "]");
                FileUtil.deleteDirectory(archive);
                return "deleted " + id;
            case "remove":
                FileUtil.deleteDirectory(archives);
                return "removed";
            default:
                return null;
        }
    }

    private static void copyTree(Path source, Path target) throws IOException
    {
        try (Stream<Path> paths = Files.walk(source))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, 0); // chunked, with no Content-Length
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}

// Stand-in for the Cloudant service, which can't be had: an HTTPS document store in memory for exactly the requests the connector sends.
package com.zenlafen.stubs.cloudant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Serves https://<user>.cloudant.com on 127.0.0.1:443 with a self-signed certificate made by
 * setUp. The back end then runs with -Djdk.net.hosts.file=<dir>/hosts and
 * -Djavax.net.ssl.trustStore=<dir>/trust.jks -Djavax.net.ssl.trustStorePassword=changeit.
 */
public class CloudantServer
{
    private static final String                             PASSWORD    = "changeit";
    private static final ObjectMapper                       MAPPER      = new ObjectMapper();

    private final Map<String, TreeMap<String, Map<String, Object>>> m_databases = new TreeMap<String, TreeMap<String, Map<String, Object>>>();
    private final String                                    m_authorization;
    private final ServerSocket                              m_socket;

    public CloudantServer(File directory, String userName, String password) throws Exception
    {
        setUp(directory, userName);
        m_authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(directory, "cloudant.jks")))
        {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        m_socket = context.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "cloudant-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * args: directory for the certificate, trust store and hosts file; user name; password.
     */
    public static void main(String[] args) throws Exception
    {
        new CloudantServer(new File(args[0]), args[1], args[2]);
        Thread.currentThread().join();
    }

    /**
     * Makes the key store and trust store with keytool when they are missing, and writes a hosts
     * file that points <user>.cloudant.com, localhost and this machine's name (from /etc/hostname) at
     * 127.0.0.1.
     */
    public static void setUp(File directory, String userName) throws Exception
    {
        directory.mkdirs();
        File keyStore = new File(directory, "cloudant.jks");
        if (!keyStore.exists())
        {
            File certificate = new File(directory, "cloudant.cer");
            keytool("-genkeypair", "-alias", "cloudant", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=*.cloudant.com", "-ext", "SAN=dns:*.cloudant.com", "-keystore", keyStore.getPath(),
                    "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "cloudant", "-file", certificate.getPath(), "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "cloudant", "-file", certificate.getPath(),
                    "-keystore", new File(directory, "trust.jks").getPath(), "-storetype", "JKS", "-storepass", PASSWORD);
        }
        File hostname = new File("/etc/hostname");
        Files.writeString(new File(directory, "hosts").toPath(), "127.0.0.1 localhost " + userName + ".cloudant.com "
                + (hostname.exists() ? Files.readString(hostname.toPath()).trim() : "") + "\n");
    }

    public void stop() throws IOException
    {
        m_socket.close();
    }

    private static void keytool(String... arguments) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String argument : arguments) command.add(argument);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void accept()
    {
        while (!m_socket.isClosed())
        {
            try
            {
                Socket socket = m_socket.accept();
                Thread worker = new Thread(() -> serve(socket));
                worker.setDaemon(true);
                worker.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    /**
     * One request per connection: the request line, the headers and a Content-Length body.
     */
    private void serve(Socket socket)
    {
        try (Socket open = socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream())
        {
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = line(in); !line.isEmpty(); line = line(in))
            {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            // Only a Content-Length body is read. Cloudant also accepts a chunked request body,
            // but such a body has no Content-Length, so this stub reads zero bytes and handles the
            // request as empty.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Object[] answer;
            // This stub accepts only this one Basic header. Cloudant also takes session cookies
            // and IAM tokens, which get 401 here.
            if (!m_authorization.equals(headers.get("authorization"))) answer = error(401, "unauthorized");
            else synchronized (m_databases)
            {
                answer = answer(request[0], request[1], new String(body, StandardCharsets.UTF_8));
            }
            byte[] bytes = MAPPER.writeValueAsBytes(answer[1]);
            out.write(("HTTP/1.1 " + answer[0] + " \r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
        }
        catch (Exception e)
        {
            // the connection is dropped
        }
    }

    private static String line(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    @SuppressWarnings("unchecked")
    private Object[] answer(String method, String target, String body) throws Exception
    {
        int question = target.indexOf('?');
        String[] path = (question < 0 ? target : target.substring(0, question)).substring(1).split("/", 2);
        Map<String, String> query = new HashMap<String, String>();
        if (question >= 0)
        {
            for (String pair : target.substring(question + 1).split("&"))
            {
                int equals = pair.indexOf('=');
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        if (path[0].equals("_all_dbs")) return ok(200, new ArrayList<String>(m_databases.keySet()));
        TreeMap<String, Map<String, Object>> documents = m_databases.get(path[0]);
        if (path.length == 1)
        {
            switch (method)
            {
                case "PUT":
                    if (documents != null) return error(412, "file_exists");
                    m_databases.put(path[0], new TreeMap<String, Map<String, Object>>());
                    return ok(201, Map.of("ok", true));
                case "DELETE":
                    if (m_databases.remove(path[0]) == null) return error(404, "not_found");
                    return ok(200, Map.of("ok", true));
                case "GET":
                    // Cloudant also answers with the database's counts and sequence, but this body
                    // holds only db_name.
                    return (documents == null) ? error(404, "not_found") : ok(200, Map.of("db_name", path[0]));
                case "POST":
                    if (documents == null) return error(404, "not_found");
                    Map<String, Object> document = MAPPER.readValue(body, LinkedHashMap.class);
                    document.putIfAbsent("_id", UUID.randomUUID().toString());
                    // Here an existing _id is always a conflict, even when the body carries its
                    // current _rev. Cloudant would take that as an update.
                    if (documents.containsKey((String) document.get("_id"))) return error(409, "conflict");
                    return store(documents, document);
                default:
                    return error(405, "method_not_allowed");
            }
        }
        if (documents == null) return error(404, "not_found");
        String id = path[1];
        if (id.equals("_all_docs")) return allDocs(documents, query);
        Map<String, Object> current = documents.get(id);
        switch (method)
        {
            case "GET":
                return (current == null) ? error(404, "not_found") : ok(200, current);
            case "PUT":
                Map<String, Object> document = MAPPER.readValue(body, LinkedHashMap.class);
                // The revision is read only from the body. Cloudant also accepts it as a rev query
                // parameter or an If-Match header.
                if (current != null && !current.get("_rev").equals(document.get("_rev"))) return error(409, "conflict");
                document.put("_id", id);
                return store(documents, document);
            case "DELETE":
                if (current == null) return error(404, "not_found");
                // Only the rev query parameter is checked, not an If-Match header. The document is
                // then removed outright, so a later GET gives not_found rather than Cloudant's
                // deleted tombstone.
                if (!current.get("_rev").equals(query.get("rev"))) return error(409, "conflict");
                documents.remove(id);
                return ok(200, Map.of("ok", true, "id", id));
            default:
                return error(405, "method_not_allowed");
        }
    }

    private static Object[] store(TreeMap<String, Map<String, Object>> documents, Map<String, Object> document)
    {
        Object previous = document.get("_rev");
        int generation = (previous == null) ? 1 : Integer.parseInt(((String) previous).split("-")[0]) + 1;
        // The part after the generation is random here, while Cloudant derives it from the
        // document's content, so two equal writes get different revisions.
        document.put("_rev", generation + "-" + UUID.randomUUID().toString().replace("-", ""));
        documents.put((String) document.get("_id"), document);
        return ok(201, Map.of("ok", true, "id", document.get("_id"), "rev", document.get("_rev")));
    }

    /**
     * Rows in key order from startkey to endkey, both inclusive; the keys are JSON strings.
     */
    private static Object[] allDocs(TreeMap<String, Map<String, Object>> documents, Map<String, String> query) throws Exception
    {
        String start = key(query.get("startkey"));
        String end = key(query.get("endkey"));
        boolean includeDocs = "true".equals(query.get("include_docs"));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet())
        {
            if ((start != null && entry.getKey().compareTo(start) < 0) || (end != null && entry.getKey().compareTo(end) > 0)) continue;
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", entry.getKey());
            row.put("key", entry.getKey());
            row.put("value", Map.of("rev", entry.getValue().get("_rev")));
            if (includeDocs) row.put("doc", entry.getValue());
            rows.add(row);
        }
        // Here offset is always 0, and limit, skip, descending and keys are ignored. Cloudant
        // counts the rows before startkey in offset and applies those parameters.
        return ok(200, Map.of("total_rows", documents.size(), "offset", 0, "rows", rows));
    }

    /**
     * A JSON string from the query; only %XX escapes are undone, so a "+" stays a "+".
     */
    private static String key(String raw) throws Exception
    {
        return (raw == null) ? null : MAPPER.readValue(URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8), String.class);
    }

    private static Object[] ok(int status, Object body)
    {
        return new Object[] {status, body};
    }

    private static Object[] error(int status, String error)
    {
        // Here reason repeats the error code. Cloudant gives its own text, such as missing or
        // deleted for a 404.
        return new Object[] {status, Map.of("error", error, "reason", error)};
    }
}

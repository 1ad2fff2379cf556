// Stand-in for the directory server, which can't be had: keeps what is POSTed under its path and answers a GET with it.
package com.zenlafen.stubs.directory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves http://127.0.0.1:port/anything: a POST stores its body under the path and answers 200, a
 * GET answers the stored body as application/json, or 404.
 */
public class DirectoryServer
{
    private final Map<String, byte[]>   m_objects   = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer            m_server;

    public DirectoryServer(int port) throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public static void main(String[] args) throws IOException
    {
        new DirectoryServer(args.length > 0 ? Integer.parseInt(args[0]) : 8044);
    }

    public void stop()
    {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getRawPath();
        if (exchange.getRequestMethod().equals("POST"))
        {
            m_objects.put(path, exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, "text/plain", "stored".getBytes(StandardCharsets.UTF_8));
        }
        else
        {
            byte[] object = m_objects.get(path);
            if (object == null) answer(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            else answer(exchange, 200, "application/json", object);
        }
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}

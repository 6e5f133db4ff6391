/*
 * Stand-in for the podcast feed host and the Shoutcast radio host.
 * Serves the files of a folder over HTTP on this machine: RSS feeds (in .xml files "{base}" is
 * replaced by this server's base address, so enclosures point back here), audio files, and a
 * Shoutcast-style status page 7.html. The app reads remote entries relative to the "stub_host"
 * preference (default R.string.stub_host), which is pointed at baseAddress().
 *
 * Run: java -cp <classes> com.mivorio.dev430593.app473830.StubHost [folder] [port]
 * (defaults: stubs/host/data, 8765).
 */
package com.mivorio.dev430593.app473830;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubHost
{
    private final File root;
    private final HttpServer server;

    /**
     * Starts serving root on the loopback interface; port 0 picks a free port.
     */
    public StubHost(File root, int port) throws IOException
    {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseAddress()
    {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = "application/octet-stream";
        if (path.endsWith(".xml"))
        {
            type = "application/rss+xml; charset=utf-8";
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", baseAddress())
                .getBytes(StandardCharsets.UTF_8);
        }
        else if (path.endsWith(".html"))
        {
            type = "text/html";
        }
        else if (path.endsWith(".mp3"))
        {
            type = "audio/mpeg";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException
    {
        File root = new File(args.length > 0 ? args[0] : "stubs/host/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        StubHost host = new StubHost(root, port);
        System.out.println("Serving " + root + " at " + host.baseAddress());
    }
}

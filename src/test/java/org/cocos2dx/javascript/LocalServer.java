/*
 * Serves HTTP on the loopback address with the JDK's built-in server: one handler for every path
 * records the request's body and Content-Type, then replies with the test's status and body,
 * gzipped when asked. The fields are volatile because the test thread and the server's thread both
 * read and write them.
 */
package org.cocos2dx.javascript;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * The game's own server, which is not rebuilt: a local one on 127.0.0.1 whose answer the test
 * sets (gzip-compressed if asked), and which keeps the last request's body and Content-Type.
 */
public class LocalServer implements AutoCloseable {
    private final HttpServer server;
    public volatile int status = 200;
    public volatile String answer = "{}";
    public volatile boolean gzip;
    public volatile String lastBody;
    public volatile String lastContentType;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // Compression comes before sendResponseHeaders, since the length sent must be that of
            // the compressed bytes.
            if (gzip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(bytes);
                }
                bytes = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // An empty answer sent without gzip gives length 0, which this server sends as a
            // chunked body rather than as no body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        server.stop(0);
    }
}

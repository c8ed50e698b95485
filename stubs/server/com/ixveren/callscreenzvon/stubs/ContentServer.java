// Stand-in for the app's content server (not to be had): a small static HTTP file server, JDK
// only, over stubs/content on 127.0.0.1. The README's start command and the tests use it.
package com.ixveren.callscreenzvon.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Maps each request path, whatever its method, onto a file under root; paths resolving outside
 * root or to no regular file get 404, others 200 with the bytes.
 */
public final class ContentServer implements AutoCloseable {
    private final HttpServer server;

    /** Serves the files under root; port 0 takes a free port. */
    public ContentServer(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The stand-in content of stubs/content. */
    public static ContentServer start() throws IOException {
        return new ContentServer(Paths.get("stubs/content"), 0);
    }

    /** The base address to give the app's "server.url" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

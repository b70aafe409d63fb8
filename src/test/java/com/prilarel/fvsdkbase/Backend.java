/*
 * Lets a test swap the backend reply. answering starts a local HTTP server that returns the same
 * body with status 200 for every path and points the "local" configuration's secureUrl at it.
 * restore stops that server and points the URL back at port 4000.
 */
package com.prilarel.fvsdkbase;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Points the "local" location at a server of the test's own that answers every request alike. */
class Backend {
    private static HttpServer server;

    static void answering(String body) throws IOException {
        // Stops the server from any earlier call first, so only one runs at a time.
        restore();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        FVConfig.getConfig("local").putString("secureUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void restore() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        FVConfig.getConfig("local").putString("secureUrl", "http://127.0.0.1:4000");
    }
}

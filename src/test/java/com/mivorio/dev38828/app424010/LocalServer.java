/*
 * Runs a JDK HttpServer on a free loopback port that sends every request to one handler, and gives
 * tests its base address. With proxy set, the constructor points the JVM-wide http.proxyHost and
 * http.proxyPort properties at the same server and stop clears them, so each server must be
 * stopped before another proxy server is made. send writes one whole response and closes its
 * stream.
 */
package com.mivorio.dev38828.app424010;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The tests' HTTP server on 127.0.0.1. As the JVM's http proxy it also answers the app's own
 * http:// addresses, so nothing leaves this machine.
 */
final class LocalServer {
    private final HttpServer server;
    /** http://127.0.0.1:port */
    final String base;
    private final boolean proxy;

    LocalServer(HttpHandler handler, boolean proxy) throws IOException {
        // Port 0 lets the system pick a free port, read back below; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        this.proxy = proxy;
        if (proxy) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        }
    }

    void stop() {
        if (proxy) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Answers with the body, or with the status alone when body is null. */
    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // -1 tells the server there is no body; a positive length sends a fixed-length body. An
        // empty array is also sent as -1, and writing its zero bytes below adds nothing.
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        out.close();
    }
}

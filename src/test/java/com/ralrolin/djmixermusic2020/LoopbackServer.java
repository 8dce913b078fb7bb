/*
 * Runs a JDK HttpServer on a free loopback port. Each path is registered through handle, which
 * adds every request to requests before the path's own handler answers. serve sends a fixed
 * status, type and body, while serveHeld holds its body on a Held latch pair so a test can act
 * while the client waits. close must be called after each test to free the port.
 */
package com.ralrolin.djmixermusic2020;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on the loopback address for the tests' downloads and lookups.
 */
final class LoopbackServer implements AutoCloseable {

    /**
     * Counts requests across all paths; tests compare it to check whether a download reached the
     * server.
     */
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    void serve(String path, int status, String contentType, byte[] body) {
        handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of 0 makes the server use chunked encoding instead of a Content-Length; the
            // body is still empty.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * A response that the server holds back until released.
     */
    static final class Held {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
    }

    Held serveHeld(String path, byte[] body) {
        final Held held = new Held();
        handle(path, exchange -> {
            // The headers go out at once, so the client sees a 200 and then blocks reading the
            // body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Counting down before the wait tells the test that the request has arrived. The
                // wait is capped at 10 seconds, after which the body is written anyway.
                held.requested.countDown();
                held.release.await(10, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return held;
    }

    void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            handler.handle(exchange);
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

/*
 * Stand-in for the two remote hosts the app talks to, which cannot be reached here:
 * - the remote settings host (R.string.remoteSettingsUrl): GET /settings.properties serves the
 *   file stubs/server/settings.properties, read relative to the working directory (project root);
 * - the speed-test download host (speedTestUrlList): GET /download?bytes=N[&rate=R] streams N
 *   bytes of payload (N at most 50 MB) with a Content-Length; with rate, paced at R bytes per
 *   second as over a real link (unpaced loopback ends before the meter publishes any progress).
 * It listens on 127.0.0.1 only. From the project root:
 *   java stubs/server/com/ixvirio/stubs/StandInServer.java [port]   (default 18765)
 * Tests call StandInServer.start(port) and stop the returned server with stop(0).
 */
package com.ixvirio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final int DEFAULT_PORT = 18765;
    /** The remote settings file, relative to the working directory. */
    public static final Path SETTINGS_FILE = Paths.get("stubs", "server", "settings.properties");
    /** Largest payload /download serves, in bytes. */
    public static final long MAX_DOWNLOAD_BYTES = 50L * 1024 * 1024;

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/settings.properties", StandInServer::settings);
        server.createContext("/download", StandInServer::download);
        // Daemon workers: a long download blocks no other request and keeps no JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void settings(HttpExchange ex) throws IOException {
        if (!isGet(ex, "/settings.properties")) {
            return;
        }
        if (!Files.isRegularFile(SETTINGS_FILE)) {
            send(ex, 404, "No " + SETTINGS_FILE.toAbsolutePath());
            return;
        }
        byte[] body = Files.readAllBytes(SETTINGS_FILE);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void download(HttpExchange ex) throws IOException {
        if (!isGet(ex, "/download")) {
            return;
        }
        long bytes = queryLong(ex, "bytes", -1);
        long rate = queryLong(ex, "rate", 0);
        if (bytes < 0 || bytes > MAX_DOWNLOAD_BYTES || rate < 0) {
            send(ex, 400, "Need bytes=0.." + MAX_DOWNLOAD_BYTES + " and optional rate=bytes per second");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
        byte[] chunk = new byte[16 * 1024];
        long start = System.nanoTime();
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0; sent < bytes; ) {
                int n = (int) Math.min(bytes - sent, chunk.length);
                out.write(chunk, 0, n);
                sent += n;
                // With a rate, wait until the time at which that many bytes are due.
                long aheadMs = rate > 0 ? sent * 1000 / rate - (System.nanoTime() - start) / 1000000 : 0;
                if (aheadMs > 0) {
                    Thread.sleep(aheadMs);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client stopped reading (a speed test ends on its time limit): nothing to do.
        }
    }

    /** The numeric query parameter, defaultValue when absent, -1 when not a number. */
    private static long queryLong(HttpExchange ex, String name, long defaultValue) {
        String query = ex.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith(name + "=")) {
                try {
                    return Long.parseLong(param.substring(name.length() + 1));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return defaultValue;
    }

    /** Answers 405 or 404 itself and returns false unless this is a GET of exactly path. */
    private static boolean isGet(HttpExchange ex, String path) throws IOException {
        int code = !"GET".equals(ex.getRequestMethod()) ? 405
                : path.equals(ex.getRequestURI().getPath()) ? 200 : 404;
        if (code != 200) {
            send(ex, code, code == 405 ? "Only GET" : "Not found");
        }
        return code == 200;
    }

    private static void send(HttpExchange ex, int code, String message) throws IOException {
        byte[] body = (message + "\n").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

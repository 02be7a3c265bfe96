/*
 * Serves, on the loopback address, the installer metainfo and a zip built from the agent and
 * graalnative trees of a local directory, after checking the Api-Token header.
 */
package com.dynatrace.buildtools.graalnative.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the monitoring environment's installer REST API (no such server is reachable
 * here). Bound to 127.0.0.1, it serves the latest version's metainfo and the installer zip, made
 * on request from an agent directory in the installer's layout (agent/ and graalnative/).
 */
public final class InstallerApiServer {

    private static final Pattern INSTALLER_PATH = Pattern.compile(
            "/api/v1/deployment/installer/agent/(unix|windows)/paas/(latest/metainfo|latest|version/([^/]+))");

    /**
     * Port 0 takes a free port; HttpServer.getAddress() tells which.
     */
    public static HttpServer start(int port, String apiToken, Path agentDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                int status = handle(exchange, apiToken, agentDir);
                System.out.printf("installer API stand-in: %s %s -> %d%n",
                        exchange.getRequestMethod(), exchange.getRequestURI(), status);
            }
        });
        server.start();
        return server;
    }

    /**
     * Arguments: port, apiToken, agentDir.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.printf("installer API stand-in listening on http://127.0.0.1:%d%n", server.getAddress().getPort());
    }

    private static int handle(HttpExchange exchange, String apiToken, Path agentDir) throws IOException {
        if (!("Api-Token " + apiToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return respond(exchange, 401, "text/plain", "missing or wrong api token".getBytes(StandardCharsets.UTF_8));
        }
        Matcher matcher = INSTALLER_PATH.matcher(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            return respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }

        String latestVersion = Files.readString(agentDir.resolve("agent/installer.version")).trim();
        if (matcher.group(2).equals("latest/metainfo")) {
            String json = "{\"latestAgentVersion\":\"" + latestVersion + "\"}";
            return respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
        String requestedVersion = matcher.group(3);
        if (requestedVersion != null && !requestedVersion.equals(latestVersion)) {
            return respond(exchange, 404, "text/plain", ("no installer for version " + requestedVersion).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody())) {
            // Unix and windows requests get the same zip, and query parameters are ignored,
            // whereas the public installer API serves a separate installer for each operating
            // system.
            for (String tree : List.of("agent", "graalnative")) {
                zipTree(agentDir, agentDir.resolve(tree), zip);
            }
        }
        return 200;
    }

    private static void zipTree(Path root, Path tree, ZipOutputStream zip) throws IOException {
        try (Stream<Path> files = Files.walk(tree)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (Files.isDirectory(file)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(file, zip);
                }
                zip.closeEntry();
            }
        }
    }

    private static int respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    private InstallerApiServer() {
    }
}

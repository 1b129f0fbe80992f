package nl.elrerex.license.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the vendor's licence server (https://license.vendor.example/check), which cannot be
 * had here. A plain HTTP server on 127.0.0.1 answering LicenseApi's GET /check. It holds no
 * licences, so it refuses every request: headers "success: false" and a "failurecode" chosen from
 * the request, never "activated". Each refusal is named in the answer's body and in its own log.
 * Point the app at it with the system property license.server=http://127.0.0.1:PORT/.
 */
public final class LicenseServer {
    private final HttpServer server;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/check", this::refuse);
        server.start();
    }

    /** Starts the stand-in on the given loopback port (0 picks a free one). */
    public static LicenseServer start(int port) throws IOException {
        return new LicenseServer(port);
    }

    /** The address for the license.server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** One line per refused request, oldest first. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String action = params.get("action");
        String code = String.valueOf(failureCode(action, params));
        String line = "refused " + action + " for Userid=" + params.get("Userid")
                + " Appname=" + params.get("Appname") + " Uniqueid=" + params.get("Uniqueid")
                + ": failurecode " + code;
        log.add(line);
        System.err.println("LicenseServer: " + line);
        byte[] body = (line + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("success", "false");
        exchange.getResponseHeaders().set("failurecode", code);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The app's codes: 1 wrong activation code, 2 wrong app name, 3 user id not found, 4 no
     * activation available. This server knows no users and has no activations to give.
     */
    private static int failureCode(String action, Map<String, String> params) {
        String appName = params.get("Appname");
        if (appName == null || appName.trim().isEmpty()) {
            return 2;
        }
        if ("activate".equals(action)) {
            String activationCode = params.get("Activationcode");
            return activationCode == null || activationCode.length() != 8 ? 1 : 4;
        }
        return 3;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Runs the stand-in alone: java ... nl.elrerex.license.server.LicenseServer [port]. */
    public static void main(String[] args) throws IOException {
        LicenseServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("LicenseServer listening; set -Dlicense.server=" + server.baseUrl());
    }
}

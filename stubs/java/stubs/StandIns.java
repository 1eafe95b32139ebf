package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for every server these machines lack, by starting the stand-ins of this folder:
 * - XtreamPanel (the user's IPTV server) on http://127.0.0.1:18080;
 * - one HttpsServer on 127.0.0.1:443 that picks by the Host header: LicenceServer
 *   (license-server.example), WeatherServices (ipwho.is, api.open-meteo.com), RemotePanel
 *   (panel.example) and UpdateHost (streaming-service.example).
 * The https hosts reach it through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore with the
 * files stubs/make-certs.sh makes. System properties: standins.data (default stubs/data),
 * standins.keystore (default target/standins/keystore.p12), standins.password (default standins).
 */
public final class StandIns {

    public static final int XTREAM_PORT = 18080;
    public static final String XTREAM_URL = "http://127.0.0.1:" + XTREAM_PORT;

    private StandIns() {
    }

    /**
     * Starts both servers once per JVM; later calls return at once. The flag is a system property
     * so that a second class loader (a Robolectric sandbox) sees it too.
     */
    public static synchronized void start() {
        if (System.getProperty("standins.running") != null) return;
        try {
            Path data = Path.of(System.getProperty("standins.data", "stubs/data"));
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});

            HttpServer xtream = HttpServer.create(new InetSocketAddress(loopback, XTREAM_PORT), 0);
            xtream.createContext("/", guard(new XtreamPanel(data)));
            xtream.setExecutor(Executors.newCachedThreadPool());

            HttpHandler weather = new WeatherServices(data);
            Map<String, HttpHandler> hosts = Map.of(
                "license-server.example", new LicenceServer(),
                "ipwho.is", weather,
                "api.open-meteo.com", weather,
                "panel.example", new RemotePanel(data),
                "streaming-service.example", new UpdateHost(data));

            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", guard(exchange -> {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                // The real hosts are separate servers, but here one listener tells them apart only
                // by the Host header. A request without that header looks up the host "null" and
                // gets 404 "Unknown host null".
                HttpHandler handler = hosts.get(host);
                if (handler == null) {
                    text(exchange, 404, "Unknown host " + host);
                } else {
                    handler.handle(exchange);
                }
            }));
            https.setExecutor(Executors.newCachedThreadPool());

            xtream.start();
            https.start();
            System.setProperty("standins.running", "true");
        } catch (Exception e) {
            throw new IllegalStateException("Stand-ins did not start: " + e, e);
        }
    }

    /** Starts the stand-ins and keeps them running until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Xtream stand-in on " + XTREAM_URL + ", https stand-ins on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        Path file = Path.of(System.getProperty("standins.keystore", "target/standins/keystore.p12"));
        char[] password = System.getProperty("standins.password", "standins").toCharArray();
        if (!Files.exists(file)) {
            throw new IllegalStateException(file + " is missing: run stubs/make-certs.sh");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** A handler that fails answers 500 instead of dropping the connection. */
    private static HttpHandler guard(HttpHandler handler) {
        return exchange -> {
            try (exchange) {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    text(exchange, 500, e.toString());
                } catch (Exception ignored) {
                    // The answer had already begun.
                }
            }
        };
    }

    /** Decodes a query string or a form body; a name without a value maps to "". */
    static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        return params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}

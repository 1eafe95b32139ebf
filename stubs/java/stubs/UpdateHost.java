package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for the update host, https://streaming-service.example:
 * - /update.json : stubs/data/update.json (a versionCode above the app's and the apk URL);
 * - any /....apk : a few bytes in place of the package.
 */
final class UpdateHost implements HttpHandler {

    private final Path updateJson;

    UpdateHost(Path dir) {
        updateJson = dir.resolve("update.json");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/update.json")) {
            StandIns.send(exchange, 200, "application/json", Files.readAllBytes(updateJson));
        } else if (path.endsWith(".apk")) {
            StandIns.send(exchange, 200, "application/vnd.android.package-archive", "PK\u0003\u0004".getBytes());
        } else {
            StandIns.send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}

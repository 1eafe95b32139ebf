package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stands in for the licence server, https://license-server.example (api/checkDevice.php).
 * It always refuses, whatever is asked: status inactive, not registered, no trial days.
 */
final class LicenceServer implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandIns.json(exchange, 200,
            "{\"status\":\"inactive\",\"registered\":false,\"trial_days\":0,"
                + "\"message\":\"El dispositivo no está activado.\"}");
    }
}

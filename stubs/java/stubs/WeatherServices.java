package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the two weather hosts, from stubs/data/weather.json:
 * - https://ipwho.is/ : the location of the caller's IP (city, latitude, longitude);
 * - https://api.open-meteo.com/v1/forecast?latitude=&longitude=&current=temperature_2m,weather_code :
 *   the current values the "current" parameter names, for the coordinates asked.
 */
final class WeatherServices implements HttpHandler {

    private final Map<String, Object> data;

    @SuppressWarnings("unchecked")
    WeatherServices(Path dir) throws IOException {
        data = (Map<String, Object>) Json.read(dir.resolve("weather.json"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String path = exchange.getRequestURI().getPath();
        if (host.startsWith("ipwho.is")) {
            // Real ipwho.is locates the caller's IP, but here every request, from any address and
            // on any path, gets the same ipwho record from weather.json.
            StandIns.json(exchange, 200, Json.write(data.get("ipwho")));
            return;
        }
        Map<String, String> q = StandIns.query(exchange);
        if (!path.equals("/v1/forecast") || !q.containsKey("latitude") || !q.containsKey("longitude")) {
            StandIns.json(exchange, 400, "{\"error\":true,\"reason\":\"Parameter 'latitude' and 'longitude' must be set\"}");
            return;
        }
        Map<String, Object> values = (Map<String, Object>) data.get("open_meteo_current");
        Map<String, Object> units = new LinkedHashMap<>();
        Map<String, Object> current = new LinkedHashMap<>();
        units.put("time", "iso8601");
        units.put("interval", "seconds");
        current.put("time", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneOffset.UTC)
            .format(Instant.now().truncatedTo(ChronoUnit.MINUTES)));
        current.put("interval", 900);
        for (String name : q.getOrDefault("current", "").split(",")) {
            if (values.containsKey(name)) {
                // Unlike the real forecast, the values do not depend on the coordinates, and every
                // variable but weather_code is labelled °C whatever its real unit.
                units.put(name, name.equals("weather_code") ? "wmo code" : "°C");
                current.put(name, values.get(name));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("latitude", Double.valueOf(q.get("latitude")));
        answer.put("longitude", Double.valueOf(q.get("longitude")));
        answer.put("generationtime_ms", 0.05);
        answer.put("utc_offset_seconds", 0);
        answer.put("timezone", "GMT");
        answer.put("timezone_abbreviation", "GMT");
        answer.put("current_units", units);
        answer.put("current", current);
        StandIns.json(exchange, 200, Json.write(answer));
    }
}

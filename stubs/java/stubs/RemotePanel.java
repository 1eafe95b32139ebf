package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the remote-playlist panel, https://panel.example, the server that sends playlists
 * to devices, with the requests of stubs/data/panel.json (one without device_id is for every device):
 * - GET api/remote-playlist.php?device_id= : the device's first request it has not consumed,
 *   {"status":"ok","pending":true,"request_id","playlist_name","playlist_url"}, else pending false;
 * - POST api/consume-remote-playlist.php (form device_id, request_id): marks it consumed,
 *   {"status":"ok"}, or {"status":"error"} for a request the device does not have pending.
 */
final class RemotePanel implements HttpHandler {

    private final List<Object> requests;
    private final Set<String> consumed = new HashSet<>();

    @SuppressWarnings("unchecked")
    RemotePanel(Path dir) throws IOException {
        requests = (List<Object>) ((Map<String, Object>) Json.read(dir.resolve("panel.json"))).get("requests");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/remote-playlist.php") && exchange.getRequestMethod().equals("GET")) {
            String device = StandIns.query(exchange).getOrDefault("device_id", "");
            if (device.isBlank()) {
                StandIns.json(exchange, 400, "{\"status\":\"error\",\"message\":\"device_id requerido\"}");
                return;
            }
            Map<String, Object> pending = pending(device, null);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", "ok");
            answer.put("pending", pending != null);
            if (pending != null) {
                answer.put("request_id", pending.get("request_id"));
                answer.put("playlist_name", pending.get("playlist_name"));
                answer.put("playlist_url", pending.get("playlist_url"));
            }
            StandIns.json(exchange, 200, Json.write(answer));
        } else if (path.equals("/api/consume-remote-playlist.php") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = StandIns.form(exchange);
            String device = form.getOrDefault("device_id", "");
            String requestId = form.getOrDefault("request_id", "");
            if (device.isBlank() || pending(device, requestId) == null) {
                StandIns.json(exchange, 200, "{\"status\":\"error\",\"message\":\"Petición no pendiente\"}");
                return;
            }
            consumed.add(device + "|" + requestId);
            StandIns.json(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            StandIns.json(exchange, 404, "{\"status\":\"error\",\"message\":\"No encontrado\"}");
        }
    }

    /** The device's first unconsumed request, or the one with requestId when it is given. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> pending(String device, String requestId) {
        for (Object item : requests) {
            Map<String, Object> request = (Map<String, Object>) item;
            String id = String.valueOf(request.get("request_id"));
            Object owner = request.get("device_id");
            if ((owner == null || owner.equals(device)) && !consumed.contains(device + "|" + id)
                && (requestId == null || requestId.equals(id))) {
                return request;
            }
        }
        return null;
    }
}

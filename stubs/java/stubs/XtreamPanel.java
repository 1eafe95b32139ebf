package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the user's IPTV server, an Xtream-style panel on plain http, with the catalogue of
 * stubs/data/catalogue.json:
 * - /player_api.php?username=&password=&action=... (get_live_categories, get_live_streams,
 *   get_vod_categories, get_vod_streams, get_series_categories, get_series with or without
 *   category_id, get_series_info with series_id, get_short_epg with stream_id and limit);
 *   a wrong user or password gets {"user_info":{"auth":0}};
 * - /get.php?username=&password=&type=m3u_plus&output=ts and /playlist/user/password/m3u_plus:
 *   the same catalogue as an M3U playlist (401 on a wrong login);
 * - /live|movie|series/user/password/id[.ext]: a few bytes of MPEG-TS; /logos/name.png: a tiny PNG.
 * "{base}" in the catalogue becomes http://host:port of the request, so its URLs point back here.
 */
final class XtreamPanel implements HttpHandler {

    private static final byte[] PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mMwTptJEmIY1TCqYfhqAABIfDIQX3O2awAAAABJRU5ErkJggg==");
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private final Map<String, Object> catalogue;

    @SuppressWarnings("unchecked")
    XtreamPanel(Path data) throws IOException {
        catalogue = (Map<String, Object>) Json.read(data.resolve("catalogue.json"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + StandIns.XTREAM_PORT : host);
        String path = exchange.getRequestURI().getPath();
        String[] seg = path.substring(1).split("/");
        Map<String, String> q = StandIns.query(exchange);

        if (path.equals("/player_api.php")) {
            String answer = loggedIn(q.get("username"), q.get("password"))
                ? playerApi(q, host)
                : "{\"user_info\":{\"auth\":0}}";
            StandIns.json(exchange, 200, answer.replace("{base}", base));
        } else if (path.equals("/get.php") || (seg.length == 4 && seg[0].equals("playlist"))) {
            String user = seg.length == 4 ? seg[1] : q.get("username");
            String password = seg.length == 4 ? seg[2] : q.get("password");
            if (!loggedIn(user, password)) {
                StandIns.send(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            // Neither the type parameter nor the last segment of a /playlist path is read, so
            // every playlist carries the m3u_plus attributes (tvg-id, tvg-name, tvg-logo,
            // group-title), where a real panel's type=m3u gives plain #EXTINF lines. Only
            // output=m3u8 changes anything, and it changes only the live extension.
            String m3u = m3u(user, password, "m3u8".equals(q.get("output")) ? "m3u8" : "ts");
            StandIns.send(exchange, 200, "audio/x-mpegurl",
                m3u.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        } else if (seg.length == 4 && List.of("live", "movie", "series").contains(seg[0])) {
            if (!loggedIn(seg[1], seg[2])) {
                StandIns.send(exchange, 401, "text/plain", new byte[0]);
            } else if (!streamIds(seg[0]).contains(seg[3].replaceFirst("\\..*$", ""))) {
                StandIns.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                // Every playable id, whether live, movie or episode, gets the same two packets in
                // one finite response rather than a stream of the programme.
                StandIns.send(exchange, 200, "video/mp2t", tsPackets());
            }
        } else if (seg.length == 2 && seg[0].equals("logos") && seg[1].endsWith(".png")) {
            // Any name ending in .png gets the same image, whether or not the catalogue uses it.
            StandIns.send(exchange, 200, "image/png", PNG);
        } else {
            StandIns.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * Only the one account in the catalogue's user_info logs in, where a real Xtream panel holds
     * many accounts.
     */
    private boolean loggedIn(String user, String password) {
        Map<String, Object> account = map(catalogue.get("user_info"));
        return user != null && user.equals(account.get("username"))
            && password != null && password.equals(account.get("password"));
    }

    private String playerApi(Map<String, String> q, String host) {
        String action = q.getOrDefault("action", "");
        String categoryId = q.getOrDefault("category_id", "");
        switch (action) {
            case "":
                return accountInfo(host);
            case "get_live_categories":
                return Json.write(catalogue.get("live_categories"));
            case "get_live_streams":
                return Json.write(filter("live_streams", "category_id", categoryId));
            case "get_vod_categories":
                return Json.write(catalogue.get("vod_categories"));
            case "get_vod_streams":
                return Json.write(filter("vod_streams", "category_id", categoryId));
            case "get_series_categories":
                return Json.write(catalogue.get("series_categories"));
            case "get_series":
                return Json.write(filter("series", "category_id", categoryId));
            case "get_series_info":
                return seriesInfo(q.getOrDefault("series_id", ""));
            case "get_short_epg":
                return shortEpg(q.getOrDefault("stream_id", ""), q.getOrDefault("limit", "4"));
            default:
                return "[]";
        }
    }

    private String accountInfo(String host) {
        Map<String, Object> user = new LinkedHashMap<>(map(catalogue.get("user_info")));
        user.put("auth", 1);
        // auth and status are fixed at 1 and Active for any login, unlike a real panel, which
        // reports the account's own status. The port is always 18080, whatever port the Host
        // header names.
        user.put("status", "Active");
        long now = Instant.now().getEpochSecond();
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("url", host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", ""));
        server.put("port", String.valueOf(StandIns.XTREAM_PORT));
        server.put("server_protocol", "http");
        server.put("timezone", "UTC");
        server.put("timestamp_now", now);
        server.put("time_now", TIME.format(Instant.ofEpochSecond(now)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("user_info", user);
        answer.put("server_info", server);
        return Json.write(answer);
    }

    /** Entries of the list whose field equals value; a blank value keeps them all. */
    private List<Object> filter(String list, String field, String value) {
        List<Object> out = new ArrayList<>();
        for (Object item : list(catalogue.get(list))) {
            if (value.isBlank() || value.equals(String.valueOf(map(item).get(field)))) out.add(item);
        }
        return out;
    }

    /** Info from the series entry, episodes by season from "episodes", as such a panel sends them. */
    private String seriesInfo(String seriesId) {
        List<Object> found = seriesId.isBlank() ? List.of() : filter("series", "series_id", seriesId);
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = found.isEmpty()
            ? Map.of() : map(map(catalogue.get("episodes")).get(seriesId));
        for (Map.Entry<String, Object> season : episodes.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("season_number", Long.valueOf(season.getKey()));
            entry.put("name", "Temporada " + season.getKey());
            entry.put("episode_count", list(season.getValue()).size());
            seasons.add(entry);
        }
        answer.put("seasons", seasons);
        answer.put("info", found.isEmpty() ? Map.of() : found.get(0));
        answer.put("episodes", episodes);
        return Json.write(answer);
    }

    /**
     * Listings of the stream's channel, the first running now: it began at the last multiple of
     * its own length, each next one follows. Titles and descriptions go out base64-encoded.
     */
    private String shortEpg(String streamId, String limit) {
        List<Object> programmes = list(map(catalogue.get("epg")).get(streamId));
        List<Object> stream = filter("live_streams", "stream_id", streamId);
        String channel = stream.isEmpty() ? "" : String.valueOf(map(stream.get(0)).get("epg_channel_id"));
        int max;
        try {
            max = Integer.parseInt(limit);
        } catch (NumberFormatException e) {
            max = 4;
        }
        // Listings are laid out from the current time on every call, not taken from a guide. For
        // example, with a 30-minute first programme at 10:47:12 UTC, now % 1800 puts its start at
        // 10:30:00 and its end, which is also the next start, at 11:00:00.
        long now = Instant.now().getEpochSecond();
        long start = -1;
        List<Object> listings = new ArrayList<>();
        for (int i = 0; i < programmes.size() && i < max; i++) {
            Map<String, Object> programme = map(programmes.get(i));
            long length = ((Number) programme.get("minutes")).longValue() * 60;
            if (start < 0) start = now - now % length;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", streamId + i);
            entry.put("epg_id", streamId);
            // Titles go base64 as such panels send them; one marked "plain" goes as it is, as some send it.
            entry.put("title", Boolean.TRUE.equals(programme.get("plain"))
                ? programme.get("title") : base64(programme.get("title")));
            entry.put("lang", "es");
            entry.put("start", TIME.format(Instant.ofEpochSecond(start)));
            entry.put("end", TIME.format(Instant.ofEpochSecond(start + length)));
            entry.put("description", base64(programme.getOrDefault("description", "")));
            entry.put("channel_id", channel);
            entry.put("start_timestamp", String.valueOf(start));
            entry.put("stop_timestamp", String.valueOf(start + length));
            listings.add(entry);
            start += length;
        }
        return Json.write(Map.of("epg_listings", listings));
    }

    private String m3u(String user, String password, String liveExtension) {
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        for (Object item : list(catalogue.get("live_streams"))) {
            Map<String, Object> s = map(item);
            entry(out, s.get("epg_channel_id"), s.get("name"), s.get("stream_icon"),
                group("live_categories", s.get("category_id")),
                "{base}/live/" + user + "/" + password + "/" + s.get("stream_id") + "." + liveExtension);
        }
        for (Object item : list(catalogue.get("vod_streams"))) {
            Map<String, Object> s = map(item);
            entry(out, "", s.get("name"), s.get("stream_icon"), group("vod_categories", s.get("category_id")),
                "{base}/movie/" + user + "/" + password + "/" + s.get("stream_id") + "." + s.get("container_extension"));
        }
        for (Object item : list(catalogue.get("series"))) {
            Map<String, Object> s = map(item);
            for (Object season : map(map(catalogue.get("episodes")).get(String.valueOf(s.get("series_id")))).values()) {
                for (Object episode : list(season)) {
                    Map<String, Object> e = map(episode);
                    entry(out, "", e.get("title"), s.get("cover"), group("series_categories", s.get("category_id")),
                        "{base}/series/" + user + "/" + password + "/" + e.get("id") + "." + e.get("container_extension"));
                }
            }
        }
        return out.toString();
    }

    private static void entry(StringBuilder out, Object id, Object name, Object logo, String group, String url) {
        out.append("#EXTINF:-1 tvg-id=\"").append(id).append("\" tvg-name=\"").append(name)
            .append("\" tvg-logo=\"").append(logo).append("\" group-title=\"").append(group).append("\",")
            .append(name).append('\n').append(url).append('\n');
    }

    private String group(String categories, Object categoryId) {
        List<Object> found = filter(categories, "category_id", String.valueOf(categoryId));
        return found.isEmpty() ? "" : String.valueOf(map(found.get(0)).get("category_name"));
    }

    /** Stream ids that the kind of stream URL can play: live, movie or series (episode ids). */
    private List<String> streamIds(String kind) {
        List<String> ids = new ArrayList<>();
        if (kind.equals("series")) {
            for (Object seasons : map(catalogue.get("episodes")).values()) {
                for (Object season : map(seasons).values()) {
                    for (Object episode : list(season)) ids.add(String.valueOf(map(episode).get("id")));
                }
            }
        } else {
            for (Object s : list(catalogue.get(kind.equals("live") ? "live_streams" : "vod_streams"))) {
                ids.add(String.valueOf(map(s).get("stream_id")));
            }
        }
        return ids;
    }

    /** Two MPEG-TS null packets. */
    private static byte[] tsPackets() {
        byte[] bytes = new byte[2 * 188];
        java.util.Arrays.fill(bytes, (byte) 0xFF);
        for (int p = 0; p < 2; p++) {
            bytes[p * 188] = 0x47;
            bytes[p * 188 + 1] = 0x1F;
            bytes[p * 188 + 3] = 0x10;
        }
        return bytes;
    }

    private static String base64(Object text) {
        return Base64.getEncoder().encodeToString(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : List.of();
    }
}

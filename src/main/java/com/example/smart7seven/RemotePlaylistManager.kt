/*
 * Asks a remote panel whether a playlist import is pending for a device, pulls server credentials
 * out of a playlist URL, and reports a handled request back. Both network calls block the calling
 * thread, and any failure ends as null or false instead of an exception. SharedPreferences keep
 * one completed id and one in-flight id: shouldLaunch reads them, markStarted sets the in-flight
 * id, and markCompleted turns it into the completed one.
 */
package com.example.smart7seven

import android.content.Context
import android.net.Uri
import android.util.Log
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

object RemotePlaylistManager {
    private const val CHECK_URL =
        "https://panel.example/api/remote-playlist.php"
    private const val CONSUME_URL =
        "https://panel.example/api/consume-remote-playlist.php"

    private const val PREFS = "remote_playlist_state"
    private const val KEY_COMPLETED_ID = "completed_request_id"
    private const val KEY_INFLIGHT_ID = "inflight_request_id"
    private const val KEY_INFLIGHT_AT = "inflight_request_at"

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    data class PendingPlaylist(
        val requestId: Long,
        val playlistName: String,
        val playlistUrl: String
    )

    data class XtreamCredentials(
        val server: String,
        val username: String,
        val password: String
    )

    /**
     * A pending playlist is returned only when the request succeeds, status is "ok" in any case,
     * pending is true, request_id is above zero and playlist_url is not blank; a blank device id
     * returns null without any request.
     */
    fun checkPending(deviceId: String): PendingPlaylist? {
        if (deviceId.isBlank()) return null

        return try {
            val encodedId = URLEncoder.encode(deviceId, "UTF-8")

            // The millisecond _ts value and the no-cache headers make each poll a fresh request,
            // so a cache cannot answer with a stale result.
            val request = Request.Builder()
                .url("$CHECK_URL?device_id=$encodedId&_ts=${System.currentTimeMillis()}")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("REMOTE_PLAYLIST", "HTTP check=${response.code}")
                    return null
                }

                val body = response.body?.string().orEmpty()
                // An empty or non-JSON body throws here, and the catch turns that into null.
                val json = JSONObject(body)

                if (!json.optString("status").equals("ok", true)) return null
                if (!json.optBoolean("pending", false)) return null

                val requestId = json.optLong("request_id", -1L)
                // "Playlist remota" is used when the name is absent, and again below when it is
                // only whitespace.
                val name = json.optString("playlist_name", "Playlist remota").trim()
                val url = json.optString("playlist_url", "").trim()

                if (requestId <= 0L || url.isBlank()) return null

                PendingPlaylist(
                    requestId = requestId,
                    playlistName = name.ifBlank { "Playlist remota" },
                    playlistUrl = url
                )
            }
        } catch (e: Exception) {
            Log.e("REMOTE_PLAYLIST", "Error consultando playlist remota", e)
            null
        }
    }

    /**
     * Accepts only http or https URLs with a host, and a blank username or password gives null.
     */
    fun extractXtreamCredentials(url: String): XtreamCredentials? {
        return try {
            val uri = Uri.parse(url.trim())
            val scheme = uri.scheme ?: return null
            val host = uri.host ?: return null

            if (!scheme.equals("http", true) && !scheme.equals("https", true)) return null

            val segments = uri.pathSegments
            val playlistIndex = segments.indexOfFirst {
                it.equals("playlist", true)
            }

            val username: String
            val password: String

            // This needs at least one segment after the password. For /playlist/u/p/m3u the index
            // is 0 and the size is 4, so u and p are taken; /playlist/u/p falls back to the
            // username and password query parameters.
            if (playlistIndex >= 0 && segments.size >= playlistIndex + 4) {
                username = segments[playlistIndex + 1]
                password = segments[playlistIndex + 2]
            } else {
                username = uri.getQueryParameter("username").orEmpty()
                password = uri.getQueryParameter("password").orEmpty()
            }

            if (username.isBlank() || password.isBlank()) return null

            val port = if (uri.port != -1) ":${uri.port}" else ""

            XtreamCredentials(
                server = "$scheme://$host$port",
                username = username,
                password = password
            )
        } catch (e: Exception) {
            Log.e("REMOTE_PLAYLIST", "No se pudo interpretar la URL M3U", e)
            null
        }
    }

    /**
     * Only one id of each kind is stored. A non-positive id, or the stored completed or in-flight
     * id, gives false; any other id, even an older one, gives true.
     */
    fun shouldLaunch(context: Context, requestId: Long): Boolean {
        if (requestId <= 0L) return false

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val completed = prefs.getLong(KEY_COMPLETED_ID, -1L)

        if (completed == requestId) {
            Log.d("REMOTE_PLAYLIST", "Petición=$requestId ya completada localmente")
            return false
        }

        val inflight = prefs.getLong(KEY_INFLIGHT_ID, -1L)

        if (inflight == requestId) {
            Log.d("REMOTE_PLAYLIST", "Petición=$requestId ya fue lanzada; se evita reimportarla")
            return false
        }

        return true
    }

    fun markStarted(context: Context, requestId: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_INFLIGHT_ID, requestId)
            .putLong(KEY_INFLIGHT_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Marks the id as completed and clears the in-flight entries. apply updates the in-memory
     * prefs at once, so shouldLaunch sees the change right away.
     */
    fun markCompleted(context: Context, requestId: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_COMPLETED_ID, requestId)
            .remove(KEY_INFLIGHT_ID)
            .remove(KEY_INFLIGHT_AT)
            .apply()
    }

    /**
     * Posts the ids as form fields and returns true only for HTTP success with status "ok". Blank
     * or non-positive ids, bad JSON or network errors give false.
     */
    fun consume(deviceId: String, requestId: Long): Boolean {
        if (deviceId.isBlank() || requestId <= 0L) return false

        return try {
            val body = FormBody.Builder()
                .add("device_id", deviceId)
                .add("request_id", requestId.toString())
                .build()

            val request = Request.Builder()
                .url(CONSUME_URL)
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("REMOTE_PLAYLIST", "HTTP consume=${response.code}")
                    return false
                }

                val text = response.body?.string().orEmpty()
                JSONObject(text).optString("status").equals("ok", true)
            }
        } catch (e: Exception) {
            Log.e("REMOTE_PLAYLIST", "Error consumiendo petición remota", e)
            false
        }
    }
}

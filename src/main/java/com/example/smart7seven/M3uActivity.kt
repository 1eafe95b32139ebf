/*
 * Screen where the user enters an M3U address and either saves it as a playlist entry or imports
 * it. On import, an address with a path like playlist/user/password/type is handed to
 * XtreamLoginActivity. Any other address is downloaded on a worker thread, trying several
 * candidate URLs in turn, and parsed with M3uParser. The channels and the categories built from
 * them are stored under the playlist's id, that playlist is selected, and PlaylistContentActivity
 * opens. Both buttons stay disabled while an import runs, and every view change from the worker
 * goes through runOnUiThread.
 */
package com.example.smart7seven

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID
import java.util.concurrent.TimeUnit

class M3uActivity : FragmentActivity() {

    /**
     * The read timeout is longer than the connect and write timeouts because executeRequest reads
     * each whole body in one call. Redirects are followed, including those between http and https.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    private lateinit var edtPlaylist: EditText
    private lateinit var btnGuardar: Button
    private lateinit var btnReproducir: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_m3u)

        edtPlaylist = findViewById(R.id.edtPlaylist)
        btnGuardar = findViewById(R.id.btnGuardarPlaylist)
        btnReproducir = findViewById(R.id.btnReproducirPlaylist)

        // Saved playlists are loaded only when the shared in-memory list is empty, so creating the
        // activity again does not add them twice.
        if (PlaylistRepository.playlists.isEmpty()) {
            PlaylistRepository.playlists.addAll(PlaylistStorage.loadPlaylists(this))
        }

        btnGuardar.setOnClickListener {
            // normalizeUrl returns an empty string for whitespace-only input, so the blank check
            // below also catches that case.
            val url = normalizeUrl(edtPlaylist.text.toString().trim())

            if (url.isBlank()) {
                Toast.makeText(this, "Introduce una URL M3U", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Saving only records the playlist entry. Nothing is downloaded until the play button
            // is used.
            savePlaylistIfNeeded(url)

            Toast.makeText(this, "Playlist guardada", Toast.LENGTH_SHORT).show()
        }

        btnReproducir.setOnClickListener {
            val url = normalizeUrl(edtPlaylist.text.toString().trim())

            if (url.isBlank()) {
                Toast.makeText(this, "Introduce una URL M3U", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // An Xtream-style address opens another activity and skips the M3U download here.
            if (tryImportXtreamStyleUrl(url)) {
                return@setOnClickListener
            }

            importM3u(url)
        }
    }

    // URLs of the form .../playlist/<user>/<password>/<type> are handed to the Xtream login screen.
    private fun tryImportXtreamStyleUrl(url: String): Boolean {
        // A parse failure and a null result both count as "not Xtream-style", so the normal M3U
        // import runs instead.
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            null
        } ?: return false

        val segments = uri.pathSegments
        val playlistIndex = segments.indexOfFirst { it.equals("playlist", ignoreCase = true) }

        // There must be a "playlist" segment followed by three more. For example,
        // /playlist/u/p/m3u_plus gives size 4 with index 0 and passes, while /playlist/u/p gives
        // size 3 and is rejected. The fourth segment is required but is not passed on.
        if (playlistIndex < 0 || segments.size < playlistIndex + 4) {
            return false
        }

        val username = segments[playlistIndex + 1]
        val password = segments[playlistIndex + 2]

        if (username.isBlank() || password.isBlank()) {
            return false
        }

        val host = uri.host ?: return false
        val port = if (uri.port != -1) ":${uri.port}" else ""
        // Every scheme other than https, in any letter case, becomes http.
        val scheme = if (uri.scheme.equals("https", ignoreCase = true)) "https" else "http"
        val server = "$scheme://$host$port"

        Toast.makeText(
            this,
            "Lista Xtream detectada. Importando con el motor compatible...",
            Toast.LENGTH_LONG
        ).show()

        val intent = Intent(this, XtreamLoginActivity::class.java)
        intent.putExtra("m3u_auto_import", true)
        intent.putExtra("m3u_server", server)
        intent.putExtra("m3u_username", username)
        intent.putExtra("m3u_password", password)
        intent.putExtra("m3u_playlist_name", "Playlist M3U")
        startActivity(intent)

        return true
    }

    private fun normalizeUrl(value: String): String {
        val clean = value.trim()

        if (clean.isBlank()) return ""

        return if (
            clean.startsWith("http://", ignoreCase = true) ||
            clean.startsWith("https://", ignoreCase = true)
        ) {
            clean
        } else {
            "http://$clean"
        }
    }

    private fun importM3u(url: String) {
        // The buttons are disabled so that a second import cannot start during this one. Both the
        // success path and the error path below enable them again.
        btnReproducir.isEnabled = false
        btnGuardar.isEnabled = false

        val progress = android.widget.ProgressBar(this).apply {
            isIndeterminate = true
        }

        val message = TextView(this).apply {
            text = "Descargando lista M3U..."
            textSize = 16f
            setPadding(32, 20, 32, 20)
        }

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(40, 30, 40, 30)
            addView(progress)
            addView(message)
        }

        // The dialog cannot be cancelled, so it stays open until the worker thread dismisses it in
        // either outcome.
        val loadingDialog = AlertDialog.Builder(this)
            .setTitle("SMART7SEVEN")
            .setView(layout)
            .setCancelable(false)
            .create()

        loadingDialog.show()

        Thread {
            try {
                runOnUiThread { message.text = "Conectando con el servidor..." }

                // first is the body and second is the candidate URL that returned it. Only the
                // host is logged.
                val downloaded = downloadM3uWithFallback(url)
                val data = downloaded.first
                val workingUrl = downloaded.second
                Log.d("M3U_IMPORT", "URL utilizada=${Uri.parse(workingUrl).host}")

                if (data.isBlank()) {
                    throw IllegalStateException("La lista descargada está vacía")
                }

                runOnUiThread { message.text = "Analizando canales..." }

                val channels = M3uParser.parse(data)

                // When no channels are found, the first 180 characters are logged with newlines
                // flattened, to show what the server sent instead.
                if (channels.isEmpty()) {
                    val firstText = data.take(180).replace("\n", " ")
                    Log.e("M3U_IMPORT", "0 canales. Inicio respuesta=$firstText")
                    throw IllegalStateException("El archivo recibido no parece una lista M3U válida")
                }

                runOnUiThread { message.text = "Guardando ${channels.size} canales..." }

                // The playlist entry is created only after parsing succeeds. It is keyed by the
                // address the user typed, not by the candidate that worked, so repeating an import
                // reuses the same id.
                val playlist = savePlaylistIfNeeded(url)

                // Each dataset is written both to its in-memory repository and to storage under
                // the same playlist id.
                ChannelRepository.saveForPlaylist(playlist.id, channels)
                ChannelStorage.saveChannels(this, playlist.id, channels)

                // Categories come from the trimmed channel groups, with blank groups mapped to
                // "Sin categoría" and duplicates dropped in order of first appearance. For
                // example, "News", " News " and "" give "News" and "Sin categoría". The group name
                // fills both of the first two Category arguments.
                val groups = channels
                    .map { channel ->
                        val cleanGroup = channel.group.trim()
                        if (cleanGroup.isBlank()) "Sin categoría" else cleanGroup
                    }
                    .distinct()
                    .map { groupName ->
                        Category(groupName, groupName, 0)
                    }

                CategoryRepository.saveForPlaylist(playlist.id, groups)
                CategoryStorage.saveCategories(this, playlist.id, groups)

                // The selection is stored before both repositories reload this playlist, so
                // PlaylistContentActivity opens with its data already loaded.
                PlaylistRepository.selectPlaylist(playlist.id)
                PlaylistStorage.saveSelectedPlaylistId(this, playlist.id)

                ChannelRepository.loadPlaylist(playlist.id)
                CategoryRepository.loadPlaylist(playlist.id)

                runOnUiThread {
                    loadingDialog.dismiss()
                    btnReproducir.isEnabled = true
                    btnGuardar.isEnabled = true

                    Toast.makeText(this, "Importada: ${channels.size} canales", Toast.LENGTH_LONG).show()

                    val intent = Intent(this, PlaylistContentActivity::class.java)
                    intent.putExtra("playlist_id", playlist.id)
                    startActivity(intent)
                }
            } catch (e: Exception) {
                // Any failure from downloading, an empty body, zero channels or storage ends here.
                // The exception message is shown to the user unchanged.
                Log.e("M3U_IMPORT", "Error importando M3U URL=${Uri.parse(url).host}", e)

                runOnUiThread {
                    loadingDialog.dismiss()
                    btnReproducir.isEnabled = true
                    btnGuardar.isEnabled = true

                    AlertDialog.Builder(this)
                        .setTitle("No se puede importar la lista")
                        .setMessage(e.message ?: "Error desconocido")
                        .setPositiveButton("Aceptar", null)
                        .show()
                }
            }
        }.start()
    }

    /**
     * This is a blocking call and must run off the main thread. A non-2xx status throws "HTTP
     * <code>", a missing body becomes "", and use closes the response on every path.
     */
    private fun executeRequest(targetUrl: String): String {
        val request = Request.Builder()
            .url(targetUrl)
            .header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
            .header("Accept", "*/*")
            .header("Connection", "close")
            .build()

        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }

            response.body?.string().orEmpty()
        }
    }

    /**
     * Null and blank values are ignored, and duplicates are checked without regard to letter case.
     * The list order is the order in which candidates are tried.
     */
    private fun addCandidate(list: MutableList<String>, value: String?) {
        if (value.isNullOrBlank()) return

        if (list.none { it.equals(value, ignoreCase = true) }) {
            list.add(value)
        }
    }

    // Tries the original URL and, for playlist-style paths, the get.php endpoint over the same or a more secure scheme.
    private fun downloadM3uWithFallback(originalUrl: String): Pair<String, String> {
        val candidates = mutableListOf<String>()

        // The address as entered is always the first candidate.
        addCandidate(candidates, originalUrl)

        val originalUri = try {
            Uri.parse(originalUrl)
        } catch (_: Exception) {
            null
        }

        if (originalUri != null) {
            val host = originalUri.host.orEmpty()
            val port = if (originalUri.port != -1) ":${originalUri.port}" else ""
            val isHttps = originalUrl.startsWith("https://", ignoreCase = true)

            val originalSegments = originalUri.pathSegments
            val playlistIndex = originalSegments.indexOfFirst {
                it.equals("playlist", ignoreCase = true)
            }

            if (playlistIndex >= 0 && originalSegments.size >= playlistIndex + 4) {
                val username = originalSegments[playlistIndex + 1]
                val password = originalSegments[playlistIndex + 2]
                val type = originalSegments[playlistIndex + 3].ifBlank { "m3u_plus" }

                // Uri.encode percent-encodes the values so that reserved characters in the
                // credentials cannot split the query string.
                val encodedUser = Uri.encode(username)
                val encodedPass = Uri.encode(password)
                val encodedType = Uri.encode(type)

                val query =
                    "/get.php?username=$encodedUser&password=$encodedPass&type=$encodedType&output=ts"

                if (!isHttps) {
                    addCandidate(candidates, "http://$host$port$query")
                }
                addCandidate(candidates, "https://$host$port$query")
            }
        }

        // Candidates are tried in order and the first non-blank body wins. A successful but blank
        // response moves on to the next candidate without setting lastError.
        var lastError: Exception? = null

        for (candidate in candidates) {
            try {
                Log.d("M3U_IMPORT", "Probando variante ${candidates.indexOf(candidate) + 1}/${candidates.size}")
                val data = executeRequest(candidate)

                if (data.isNotBlank()) {
                    return Pair(data, candidate)
                }
            } catch (e: Exception) {
                lastError = e
                Log.w("M3U_IMPORT", "Variante fallida: ${e.message}")
            }
        }

        // When every candidate returned a blank body, lastError is null and the message ends in
        // "desconocido".
        throw IllegalStateException(
            "El servidor no aceptó ninguna variante de la URL M3U. Último error: ${lastError?.message ?: "desconocido"}",
            lastError
        )
    }

    /**
     * An existing entry is matched by type M3U, ignoring case, and by exact trimmed address, with
     * case counted. Otherwise a new entry gets a random UUID and a number one above the current
     * M3U count, so two existing M3U entries give "Playlist M3U 3". The whole list is then written
     * to storage. This is called from the UI thread on save and from the worker thread on import.
     */
    private fun savePlaylistIfNeeded(url: String): Playlist {
        val existing = PlaylistRepository.playlists.firstOrNull {
            it.type.equals("M3U", ignoreCase = true) && it.url.trim() == url.trim()
        }

        if (existing != null) {
            return existing
        }

        val sameTypeCount = PlaylistRepository.playlists.count {
            it.type.equals("M3U", ignoreCase = true)
        }

        val playlist = Playlist(
            id = UUID.randomUUID().toString(),
            name = "Playlist M3U ${sameTypeCount + 1}",
            type = "M3U",
            url = url
        )

        PlaylistRepository.playlists.add(playlist)
        PlaylistStorage.savePlaylists(this, PlaylistRepository.playlists)

        return playlist
    }
}

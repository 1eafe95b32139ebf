/*
 * Collects Xtream server credentials on one screen and imports that server's content into a saved
 * playlist. The fields can be prefilled from intent extras: an M3U auto-import, an existing
 * playlist being edited, or the selected Xtream playlist for auto-login. Pressing connect starts a
 * background thread that creates or updates a Playlist entry and persists it. The thread then
 * fetches live categories and channels, movie categories and movies, and series categories and
 * series, writing each non-empty result to its in-memory repository and to storage under the
 * playlist id. Channels and movies are fetched per category on three-thread pools; series use the
 * same pattern unless no series categories came back, in which case one request fetches every
 * series. Progress moves in bands (10–30 live, 35–65 movies, 70–95 series, 100 done); success
 * opens MainActivity with the playlist id, while an uncaught exception shows the error and brings
 * back the connect button.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The activity has no fields: every view and extra is a local of onCreate, captured by the click
 * listener, the import thread and the UI-thread callbacks it posts.
 */
class XtreamLoginActivity : AppCompatActivity() {
    /**
     * Prefill steps run in a fixed order: M3U extras, then the edited playlist, then the
     * auto-login playlist, so a later step overwrites any field an earlier one set. Automatic
     * clicks are posted rather than performed, so they run only after onCreate has installed the
     * listener further down.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_xtream_login)

        // A null or blank value means no playlist is being edited. This same value later decides
        // whether the import thread looks up its target by id or by matching credentials.
        val editPlaylistId = intent.getStringExtra("edit_playlist_id")

        val etPlaylistName =
            findViewById<EditText>(R.id.etPlaylistName)

        val etServer =
            findViewById<EditText>(R.id.etServer)

        val etUsername =
            findViewById<EditText>(R.id.etUsername)

        val etPassword =
            findViewById<EditText>(R.id.etPassword)

        val btnConnect =
            findViewById<Button>(R.id.btnConnect)

        val progressImport =
            findViewById<ProgressBar>(R.id.progressImport)

        val txtImportStatus =
            findViewById<TextView>(R.id.txtImportStatus)

        // False when the extra is absent. When true, the M3U values fill the fields and a click is
        // posted at the end of onCreate, so the import starts without user input.
        val isM3uAutoImport =
            intent.getBooleanExtra(
                "m3u_auto_import",
                false
            )

        // Defaults to -1, and the remote request is only consumed at the end of the import when
        // this value is positive.
        val remoteRequestId =
            intent.getLongExtra(
                "remote_request_id",
                -1L
            )

        // orEmpty turns a missing extra into an empty string, which the end of the import treats
        // as "no device" and skips the remote consume.
        val remoteDeviceId =
            intent.getStringExtra(
                "remote_device_id"
            ).orEmpty()

        if (isM3uAutoImport) {

            val m3uServer =
                intent.getStringExtra(
                    "m3u_server"
                ).orEmpty()

            val m3uUsername =
                intent.getStringExtra(
                    "m3u_username"
                ).orEmpty()

            val m3uPassword =
                intent.getStringExtra(
                    "m3u_password"
                ).orEmpty()

            // Only the name has a default; missing server, user or password extras become empty
            // text, and the auto-click then stops at the empty-field check with a toast.
            val m3uPlaylistName =
                intent.getStringExtra(
                    "m3u_playlist_name"
                ) ?: "Playlist M3U"

            etPlaylistName.setText(
                m3uPlaylistName
            )

            etServer.setText(
                m3uServer
            )

            etUsername.setText(
                m3uUsername
            )

            etPassword.setText(
                m3uPassword
            )
        }

        // Edit mode prefills the four fields from the stored playlist with this id, replacing any
        // M3U values set just above.
        if (!editPlaylistId.isNullOrBlank()) {

            // The repository is filled from storage only when it is empty, so a list already in
            // memory is not appended to a second time by addAll.
            if (
                PlaylistRepository
                    .playlists
                    .isEmpty()
            ) {

                PlaylistRepository
                    .playlists
                    .addAll(
                        PlaylistStorage
                            .loadPlaylists(
                                this
                            )
                    )
            }

            // firstOrNull returns the first entry with a matching id, or null when none matches.
            val playlistToEdit =
                PlaylistRepository
                    .playlists
                    .firstOrNull {
                        it.id == editPlaylistId
                    }

            if (playlistToEdit != null) {

                etPlaylistName.setText(
                    playlistToEdit.name
                )

                etServer.setText(
                    playlistToEdit.server
                )

                etUsername.setText(
                    playlistToEdit.username
                )

                etPassword.setText(
                    playlistToEdit.password
                )

                Log.d(
                    "XTREAM_EDIT",
                    "Editando playlist=${playlistToEdit.id}"
                )

            } else {

                // When no entry matches, the fields keep whatever they held. At import time the
                // lookup by this id also finds nothing, so a new playlist with a fresh random id
                // is created instead.
                Log.e(
                    "XTREAM_EDIT",
                    "No se encontró playlist=$editPlaylistId"
                )
            }
        }

        val autoLogin =
            intent.getBooleanExtra(
                "auto_login",
                false
            )

        // Auto-login picks a stored Xtream playlist, copies its credentials into the fields and
        // presses connect for the user.
        if (autoLogin) {

            if (
                PlaylistRepository.playlists.isEmpty()
            ) {

                PlaylistRepository.playlists.addAll(
                    PlaylistStorage.loadPlaylists(this)
                )
            }

            val selectedId =
                PlaylistRepository.selectedPlaylistId

            // First choice is the currently selected playlist, but only if its type is Xtream,
            // compared case-insensitively. A selected playlist of another type falls through to
            // the next lookup.
            var playlist =
                PlaylistRepository.playlists.firstOrNull {

                    it.id == selectedId &&
                            it.type.equals(
                                "Xtream",
                                true
                            )
                }

            if (playlist == null) {

                // Fallback: the first Xtream playlist in list order, whatever is selected.
                playlist =
                    PlaylistRepository.playlists.firstOrNull {

                        it.type.equals(
                            "Xtream",
                            true
                        )
                    }
            }

            if (playlist != null) {

                etPlaylistName.setText(
                    playlist.name
                )

                etServer.setText(
                    playlist.server
                )

                etUsername.setText(
                    playlist.username
                )

                etPassword.setText(
                    playlist.password
                )

                // post defers the click until after onCreate returns. By then setOnClickListener
                // below has run; calling performClick directly here would reach no listener.
                btnConnect.post {

                    btnConnect.performClick()
                }

            } else {

                // No Xtream playlist exists, so nothing is imported and the fields keep any
                // earlier prefill.
                Toast.makeText(
                    this,
                    "No hay ninguna playlist Xtream guardada",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Validates and normalizes the input on the main thread, switches the views to progress
        // mode, then runs the whole import on a new Thread.
        btnConnect.setOnClickListener {

            // A var because the scheme prefix and trailing-slash trim below rewrite it. The
            // normalized value is used for matching, for every API call, for the stream URLs and
            // for the saved preferences.
            var server =
                etServer.text
                    .toString()
                    .trim()

            val username =
                etUsername.text
                    .toString()
                    .trim()

            val password =
                etPassword.text
                    .toString()
                    .trim()

            val playlistName =
                etPlaylistName.text
                    .toString()
                    .trim()

            // Server, username and password are required. The playlist name may be empty and gets
            // a default below.
            if (
                server.isEmpty() ||
                username.isEmpty() ||
                password.isEmpty()
            ) {

                Toast.makeText(
                    this,
                    "Completa todos los campos",
                    Toast.LENGTH_SHORT
                ).show()

                return@setOnClickListener
            }

            if (
                !server.startsWith("http://") &&
                !server.startsWith("https://")
            ) {

                server =
                    "http://$server"
            }

            // trimEnd strips every trailing slash. Stream URLs are built as "$server/live/..." and
            // "$server/movie/...", so a leftover slash would produce a double slash.
            server =
                server.trimEnd('/')

            val finalPlaylistName =
                if (playlistName.isNotBlank()) {
                    playlistName
                } else {
                    "Xtream Playlist"
                }

            // Hiding the button keeps it from being pressed again while an import runs. It is
            // shown again either after success, in the delayed block, or in the error handler.
            progressImport.visibility =
                ProgressBar.VISIBLE

            progressImport.progress = 0

            btnConnect.visibility =
                Button.GONE

            txtImportStatus.text =
                "Preparando playlist... 0%"

            txtImportStatus.visibility =
                TextView.VISIBLE

            // Everything inside runs off the main thread. Each view update is wrapped in
            // runOnUiThread, and the final navigation is posted to the progress bar.
            Thread {

                // One outer try covers the whole import. Any exception that escapes it, including
                // one from a pool task surfacing through future.get, ends the import at the catch
                // at the bottom.
                try {

                    // In edit mode the target is found by id. Otherwise an Xtream playlist with
                    // the same server (trailing slashes ignored), username and password is reused,
                    // so reconnecting with identical credentials updates that entry instead of
                    // adding a duplicate.
                    val existingPlaylist =

                        if (
                            !editPlaylistId.isNullOrBlank()
                        ) {

                            PlaylistRepository
                                .playlists
                                .firstOrNull {
                                    it.id == editPlaylistId
                                }

                        } else {

                            PlaylistRepository.playlists.firstOrNull { p ->

                                p.type.equals(
                                    "Xtream",
                                    true
                                ) &&
                                        p.server.trimEnd('/') ==
                                        server.trimEnd('/') &&
                                        p.username == username &&
                                        p.password == password
                            }
                        }

                    val targetPlaylist =

                        if (existingPlaylist != null) {

                            // The index is looked up again so the updated copy can replace the
                            // entry in place. copy keeps the id and every other field and replaces
                            // only the name and the three credentials.
                            val existingIndex =
                                PlaylistRepository
                                    .playlists
                                    .indexOfFirst {
                                        it.id == existingPlaylist.id
                                    }

                            if (existingIndex >= 0) {

                                val savedPlaylist =
                                    existingPlaylist.copy(
                                        name = finalPlaylistName,
                                        server = server,
                                        username = username,
                                        password = password
                                    )

                                PlaylistRepository
                                    .playlists[existingIndex] =
                                    savedPlaylist

                                savedPlaylist

                            } else {

                                // When the entry is no longer in the list, the found object is
                                // used unchanged and is not put back into the list.
                                existingPlaylist
                            }

                        } else {

                            // A random UUID makes the id unique. The id keys every per-playlist
                            // save below.
                            val newPlaylist =
                                Playlist(
                                    id = UUID
                                        .randomUUID()
                                        .toString(),
                                    name = finalPlaylistName,
                                    type = "Xtream",
                                    server = server,
                                    username = username,
                                    password = password,
                                )

                            PlaylistRepository.playlists.add(
                                newPlaylist
                            )

                            newPlaylist
                        }

                    // playlistId is the key for all category, channel, movie and series saves
                    // below and is passed to MainActivity at the end.
                    val playlistId = targetPlaylist.id

                    val playlistName = targetPlaylist.name

                    Log.d("XTREAM_IMPORT", "Playlist=$playlistName")

                    Log.d("XTREAM_IMPORT", "PlaylistId=$playlistId")

                    // The playlist list and the selected id are persisted before any content is
                    // fetched, so the entry already exists on disk even if the rest of the import
                    // fails.
                    PlaylistRepository.selectPlaylist(playlistId)

                    PlaylistStorage.savePlaylists(
                        this,
                        PlaylistRepository.playlists
                    )

                    PlaylistStorage.saveSelectedPlaylistId(
                        this,
                        playlistId
                    )

                    runOnUiThread {
                        txtImportStatus.text = "Importando canales... 10%"
                        progressImport.progress = 10
                    }

                    // =====================================================
                    // IMPORTAR CATEGORÍAS LIVE TV
                    // =====================================================

                    val importedCategories =
                        mutableListOf<Category>()

                    // This parser expects a top-level JSON array. An object response makes the
                    // JSONArray constructor throw, which the catch below logs, leaving the
                    // category list empty.
                    val categoriesResponse =
                        XtreamApi.getLiveCategories(
                            server,
                            username,
                            password
                        )

                    // A null or blank response skips parsing and leaves no live categories, so no
                    // channel requests are made.
                    if (
                        !categoriesResponse.isNullOrBlank()
                    ) {

                        try {

                            val categoriesArray =
                                JSONArray(
                                    categoriesResponse
                                )

                            for (
                                i in 0 until
                                        categoriesArray.length()
                            ) {

                                // getJSONObject throws on a non-object element. That aborts the
                                // rest of the loop, but categories added before it stay in the
                                // list.
                                val json =
                                    categoriesArray
                                        .getJSONObject(i)

                                // optString yields an empty string for a missing key and optInt
                                // yields 0, so partial category records still produce a Category.
                                importedCategories.add(

                                    Category(
                                        category_id =
                                            json.optString(
                                                "category_id"
                                            ),

                                        category_name =
                                            json.optString(
                                                "category_name"
                                            ),

                                        parent_id =
                                            json.optInt(
                                                "parent_id",
                                                0
                                            )
                                    )
                                )
                            }

                            Log.d(
                                "LIVE_CATEGORIES",
                                "Importadas=${importedCategories.size}"
                            )

                        } catch (e: Exception) {

                            Log.e(
                                "LIVE_CATEGORY_PARSE",
                                e.toString(),
                                e
                            )
                        }
                    }

                    runOnUiThread {
                        txtImportStatus.text = "Importando canales... 20%"
                        progressImport.progress = 20
                    }

                    // =====================================================
                    // IMPORTAR CANALES LIVE TV EN PARALELO
                    // =====================================================

                    val importedChannels = ArrayList<Channel>()

                    // Keyed by streamId so a channel listed under several categories is kept once.
                    // Results are merged in category order, so a later category's copy replaces
                    // the value, while LinkedHashMap keeps the position of the first insertion.
                    val importedChannelsById = LinkedHashMap<String, Channel>()

                    // coerceAtLeast(1) keeps the progress division below from dividing by zero.
                    // With no categories the merge loop does not run at all.
                    val totalLiveCategories = importedCategories.size.coerceAtLeast(1)

                    // At most three category requests run at the same time.
                    val liveExecutor = Executors.newFixedThreadPool(3)

                    try {

                        // One Callable per category, each building and returning its own list. The
                        // pool threads therefore never write to a shared collection, and only this
                        // thread fills the map.
                        val liveTasks = importedCategories.map { category ->

                            Callable {

                                val categoryChannels = ArrayList<Channel>()

                                val categoryId = category.category_id.trim()

                                // A category with a blank id produces an empty list without any
                                // request.
                                if (categoryId.isNotBlank()) {

                                    try {

                                        val channelsResponse =
                                            XtreamApi.getLiveStreamsByCategory(
                                                server = server,
                                                username = username,
                                                password = password,
                                                categoryId = categoryId
                                            )

                                        if (!channelsResponse.isNullOrBlank()) {

                                            // JSONTokener accepts either form of response. A bare
                                            // array is used directly; a wrapping object is
                                            // searched under live_streams, then streams, then
                                            // data, and anything else yields no channels.
                                            val parsedJson =
                                                JSONTokener(channelsResponse)
                                                    .nextValue()

                                            val channelsArray =
                                                when (parsedJson) {

                                                    is JSONArray -> parsedJson

                                                    is JSONObject ->
                                                        parsedJson.optJSONArray("live_streams")
                                                            ?: parsedJson.optJSONArray("streams")
                                                            ?: parsedJson.optJSONArray("data")

                                                    else -> null
                                                }

                                            if (channelsArray != null) {

                                                for (j in 0 until channelsArray.length()) {

                                                    // optJSONObject returns null for non-object entries,
                                                    // which are skipped instead of failing the whole
                                                    // category.
                                                    val channelJson =
                                                        channelsArray.optJSONObject(j)
                                                            ?: continue

                                                    val streamId =
                                                        channelJson
                                                            .optString("stream_id")
                                                            .trim()

                                                    // Entries without a stream id are skipped, because
                                                    // the id is needed both for the URL and for the
                                                    // dedup key.
                                                    if (streamId.isBlank()) continue

                                                    val channelName =
                                                        channelJson.optString("name")

                                                    val channelUrl =
                                                        "$server/live/$username/$password/$streamId.ts"

                                                    val channelLogo =
                                                        channelJson.optString("stream_icon")

                                                    // When the stream has no category of its own, the
                                                    // category it was requested under is used.
                                                    val streamCategoryId =
                                                        channelJson
                                                            .optString("category_id")
                                                            .trim()
                                                            .ifBlank {
                                                                categoryId
                                                            }

                                                    categoryChannels.add(
                                                        Channel(
                                                            name = channelName,
                                                            url = channelUrl,
                                                            logo = channelLogo,
                                                            streamId = streamId,
                                                            categoryId = streamCategoryId
                                                        )
                                                    )
                                                }
                                            }
                                        }

                                    } catch (e: Exception) {

                                        // A failure inside one category is logged and the channels
                                        // parsed before it are still returned, so the other
                                        // categories continue unaffected.
                                        Log.e(
                                            "LIVE_CATEGORY_PARSE",
                                            "Error categoría=$categoryId",
                                            e
                                        )
                                    }
                                }

                                categoryChannels
                            }
                        }

                        // Every task is submitted before any result is read, so up to three
                        // requests run while this thread waits on the first future.
                        val futures = liveTasks.map { task ->

                            liveExecutor.submit(task)
                        }

                        for ((index, future) in futures.withIndex()) {

                            // get blocks until that category's task finishes. Reading the futures
                            // in submission order keeps the merge, and the progress, in category
                            // order even when tasks finish out of order.
                            val categoryChannels = future.get()

                            for (channel in categoryChannels) {

                                importedChannelsById[channel.streamId] =
                                    channel
                            }

                            // Integer math spreads 10 points over the categories. With 7
                            // categories, index 0 gives 20 + 10/7 = 21 and index 6 gives 20 + 70/7
                            // = 30; coerceIn holds the value inside the 20–30 band.
                            val liveProgress =
                                20 + (((index + 1) * 10) / totalLiveCategories)

                            runOnUiThread {

                                progressImport.progress =
                                    liveProgress.coerceIn(20, 30)

                                txtImportStatus.text =
                                    "Importando canales... " +
                                            "${liveProgress.coerceIn(20, 30)}%"
                            }
                        }

                    } finally {

                        // shutdown runs even when a future.get throws. It stops new submissions
                        // and lets tasks already running finish.
                        liveExecutor.shutdown()
                    }

                    importedChannels.addAll(
                        importedChannelsById.values
                    )

                    Log.d(
                        "LIVE_CHANNELS",
                        "Importados=${importedChannels.size}"
                    )

// =====================================================
// CREAR CATEGORÍAS DE RESPALDO SI QUEDARON VACÍAS
// =====================================================

                    if (importedCategories.isEmpty() && importedChannels.isNotEmpty()) {

                        Log.d(
                            "CATEGORY_FALLBACK",
                            "Creando categorías desde los canales"
                        )

                        val channelCategoryIds =
                            importedChannels
                                .map { it.categoryId }
                                .filter { it.isNotBlank() }
                                .distinct()

                        for (categoryId in channelCategoryIds) {

                            importedCategories.add(
                                Category(
                                    category_id = categoryId,
                                    category_name = "Categoría $categoryId",
                                    parent_id = 0
                                )
                            )
                        }

                        Log.d(
                            "CATEGORY_FALLBACK",
                            "Categorías creadas=${importedCategories.size}"
                        )
                    }

// =====================================================
// GUARDAR TV LIVE
// =====================================================

                    if (importedCategories.isNotEmpty()) {

                        // Saved only when the list is non-empty, so this step writes nothing for
                        // the playlist when no live categories were obtained.
                        CategoryRepository.saveForPlaylist(
                            playlistId,
                            importedCategories
                        )

                        CategoryStorage.saveCategories(
                            this,
                            playlistId,
                            importedCategories
                        )
                    }

                    if (importedChannels.isNotEmpty()) {

                        // Channels are saved under the same rule: an empty result writes nothing.
                        ChannelRepository.saveForPlaylist(
                            playlistId,
                            importedChannels
                        )

                        ChannelStorage.saveChannels(
                            this,
                            playlistId,
                            importedChannels
                        )
                    }

                    Log.d(
                        "SAVE_CATEGORIES",
                        "TV categorías=${importedCategories.size}"
                    )

                    Log.d(
                        "SAVE_CHANNELS",
                        "TV canales=${importedChannels.size}"
                    )

                    // =====================================================
// IMPORTAR CATEGORÍAS DE PELÍCULAS
// =====================================================

                    runOnUiThread {
                        txtImportStatus.text = "Importando categorías de películas... 35%"
                        progressImport.progress = 35
                    }

                    // Movie categories use the same array-only parsing as live categories: an
                    // object response or a non-object element is caught and logged, keeping
                    // whatever was parsed before the failure.
                    val importedMovieCategories =
                        mutableListOf<MovieCategory>()

                    val movieCategoriesResponse =
                        XtreamApi.getVodCategories(
                            server = server,
                            username = username,
                            password = password
                        )

                    if (!movieCategoriesResponse.isNullOrBlank()) {

                        try {

                            val categoriesArray =
                                JSONArray(movieCategoriesResponse)

                            for (i in 0 until categoriesArray.length()) {

                                val json =
                                    categoriesArray.getJSONObject(i)

                                // Unlike the live path, the id is neither trimmed nor checked for
                                // blank, and it is passed as-is to the per-category movie request.
                                importedMovieCategories.add(
                                    MovieCategory(
                                        categoryId =
                                            json.optString("category_id"),
                                        categoryName =
                                            json.optString("category_name")
                                    )
                                )
                            }

                            Log.d(
                                "MOVIE_CATEGORIES",
                                "Importadas=${importedMovieCategories.size}"
                            )

                        } catch (e: Exception) {

                            Log.e(
                                "MOVIE_CATEGORY_PARSE",
                                e.toString(),
                                e
                            )
                        }
                    }

// =====================================================
// IMPORTAR PELÍCULAS
// =====================================================

                    if (
                        importedMovieCategories.isNotEmpty()
                    ) {

                        // The movie category repository holds one global list, not one list per
                        // playlist. It is cleared and refilled with this import's categories and
                        // then saved under playlistId.
                        MovieCategoryRepository
                            .categories
                            .clear()

                        MovieCategoryRepository
                            .categories
                            .addAll(
                                importedMovieCategories
                            )

                        MovieCategoryStorage.saveCategories(
                            this,
                            playlistId,
                            MovieCategoryRepository
                                .categories
                        )
                    }

                    runOnUiThread {
                        txtImportStatus.text = "Importando películas... 40%"
                        progressImport.progress = 40
                    }

                    // Movies are deduplicated by streamId across categories, with the same merge
                    // order as the channels.
                    val importedMoviesById = LinkedHashMap<String, Movie>()

                    val totalMovieCategories = importedMovieCategories.size.coerceAtLeast(1)

                    val movieExecutor = Executors.newFixedThreadPool(3)

                    try {

                        // One task per movie category, each returning its own list. Unlike live
                        // categories, there is no blank-id check before the request.
                        val movieTasks = importedMovieCategories.map { movieCategory ->

                            Callable {

                                val categoryMovies = ArrayList<Movie>()

                                try {

                                    val movieResponse =
                                        XtreamApi.getVodStreamsByCategory(
                                            server = server,
                                            username = username,
                                            password = password,
                                            categoryId = movieCategory.categoryId
                                        )

                                    if (!movieResponse.isNullOrBlank()) {

                                        val parsedJson =
                                            JSONTokener(movieResponse).nextValue()

                                        // Wrapped responses are searched under vod_streams, then
                                        // streams, then data.
                                        val moviesArray =
                                            when (parsedJson) {

                                                is JSONArray -> parsedJson

                                                is JSONObject ->
                                                    parsedJson.optJSONArray("vod_streams")
                                                        ?: parsedJson.optJSONArray("streams")
                                                        ?: parsedJson.optJSONArray("data")

                                                else -> null
                                            }

                                        if (moviesArray != null) {

                                            for (j in 0 until moviesArray.length()) {

                                                val json =
                                                    moviesArray.optJSONObject(j)
                                                        ?: continue

                                                val streamId =
                                                    json.optString("stream_id").trim()

                                                if (streamId.isBlank()) continue

                                                // The container extension becomes the file suffix of
                                                // the stream URL. For example, stream 42 with "mp4"
                                                // gives "$server/movie/u/p/42.mp4".
                                                val extension =
                                                    json.optString("container_extension").trim()

                                                val movieName =
                                                    json.optString("name")

                                                val streamUrl =
                                                    "$server/movie/$username/$password/$streamId.$extension"

                                                val poster =
                                                    json.optString("stream_icon")

                                                // A blank category on the movie falls back to the
                                                // category it was requested under.
                                                val categoryId =
                                                    json.optString("category_id")
                                                        .trim()
                                                        .ifBlank {
                                                            movieCategory.categoryId
                                                        }

                                                // optString returns an empty string for missing keys
                                                // and turns numbers into their text form, so these
                                                // metadata fields are always non-null strings.
                                                val plot =
                                                    json.optString("plot")

                                                val year =
                                                    json.optString("year")

                                                val rating =
                                                    json.optString("rating")

                                                val genre =
                                                    json.optString("genre")

                                                val duration =
                                                    json.optString("duration")

                                                categoryMovies.add(

                                                    Movie(
                                                        name = movieName,
                                                        url = streamUrl,
                                                        cover = poster,
                                                        streamId = streamId,
                                                        categoryId = categoryId,
                                                        plot = plot,
                                                        year = year,
                                                        rating = rating,
                                                        genre = genre,
                                                        duration = duration
                                                    )
                                                )
                                            }
                                        }
                                    }

                                } catch (e: Exception) {

                                    // Errors are logged with the category name, and the movies
                                    // parsed before the failure are kept.
                                    Log.e(
                                        "MOVIE_IMPORT",
                                        "Categoría ${movieCategory.categoryName}",
                                        e
                                    )
                                }

                                categoryMovies
                            }
                        }

                        val movieFutures = movieTasks.map { task ->

                            movieExecutor.submit(task)
                        }

                        for ((index, future) in movieFutures.withIndex()) {

                            val categoryMovies = future.get()

                            for (movie in categoryMovies) {

                                importedMoviesById[movie.streamId] =
                                    movie
                            }

                            // 25 points are spread over the categories. With 10 categories, index
                            // 0 gives 40 + 25/10 = 42 and index 9 gives 65; coerceIn keeps the
                            // value inside 40–65.
                            val moviesProgress =
                                40 + (((index + 1) * 25) / totalMovieCategories)

                            runOnUiThread {

                                progressImport.progress =
                                    moviesProgress.coerceIn(40, 65)

                                txtImportStatus.text =
                                    "Importando películas... " +
                                            "${moviesProgress.coerceIn(40, 65)}%"
                            }
                        }

                    } finally {

                        movieExecutor.shutdown()
                    }

                    val importedMovies =
                        importedMoviesById.values.toList()

                    // Movies are saved only when at least one was parsed.
                    if (importedMovies.isNotEmpty()) {

                        MovieRepository.saveForPlaylist(
                            playlistId,
                            importedMovies
                        )

                        MovieStorage.saveMovies(
                            this,
                            playlistId,
                            importedMovies
                        )

                        Log.d(
                            "MOVIES",
                            "Importadas=${importedMovies.size}"
                        )
                    }

// =====================================================
// IMPORTAR SERIES
// =====================================================

                    runOnUiThread {
                        txtImportStatus.text = "Importando series... 70%"
                        progressImport.progress = 70
                    }

                    // Series categories accept either a bare array or an object holding categories
                    // or data. Entries are skipped when their id is blank or already seen, and a
                    // blank name becomes a generated label.
                    val importedSeriesCategories =
                        mutableListOf<SeriesCategory>()

                    val seriesCategoriesResponse =
                        XtreamApi.getSeriesCategories(
                            server = server,
                            username = username,
                            password = password
                        )

                    if (!seriesCategoriesResponse.isNullOrBlank()) {

                        try {

                            val parsedJson =
                                JSONTokener(seriesCategoriesResponse)
                                    .nextValue()

                            val categoriesArray =
                                when (parsedJson) {

                                    is JSONArray ->
                                        parsedJson

                                    is JSONObject ->
                                        parsedJson.optJSONArray("categories")
                                            ?: parsedJson.optJSONArray("data")

                                    else -> null
                                }

                            if (categoriesArray != null) {

                                for (i in 0 until categoriesArray.length()) {

                                    val json =
                                        categoriesArray.optJSONObject(i)
                                            ?: continue

                                    val categoryId =
                                        json.optString("category_id")
                                            .trim()

                                    val categoryName =
                                        json.optString("category_name")
                                            .trim()

                                    if (categoryId.isBlank()) continue

                                    // any is a linear scan, so only the first record for each
                                    // category id is kept.
                                    val alreadyExists =
                                        importedSeriesCategories.any {

                                            it.categoryId == categoryId
                                        }

                                    if (!alreadyExists) {

                                        importedSeriesCategories.add(

                                            SeriesCategory(

                                                categoryId = categoryId,

                                                categoryName =
                                                    categoryName.ifBlank {
                                                        "Categoría $categoryId"
                                                    }
                                            )
                                        )
                                    }
                                }
                            }

                        } catch (e: Exception) {

                            Log.e(
                                "SERIES_CATEGORY_PARSE",
                                "Error leyendo categorías de series",
                                e
                            )
                        }
                    }

                    Log.d(
                        "SERIES_CATEGORIES",
                        "Categorías recibidas=${importedSeriesCategories.size}"
                    )

                    runOnUiThread {
                        txtImportStatus.text = "Importando series... 70%"
                        progressImport.progress = 70
                    }

                    val importedSeriesById = LinkedHashMap<String, Series>()

                    // Two strategies. With no categories, one request fetches all series and
                    // categories are built from the ids the series carry. Otherwise each category
                    // is fetched in parallel like movies.
                    if (importedSeriesCategories.isEmpty()) {

                        runOnUiThread {
                            txtImportStatus.text = "Importando series... 80%"
                            progressImport.progress = 80
                        }

                        // The single direct request takes the 80% mark; there is no per-category
                        // progress on this path.
                        val seriesResponse =
                            XtreamApi.getSeries(
                                server = server,
                                username = username,
                                password = password
                            )

                        if (!seriesResponse.isNullOrBlank()) {

                            try {

                                val parsedJson =
                                    JSONTokener(seriesResponse).nextValue()

                                val seriesArray =
                                    when (parsedJson) {

                                        is JSONArray ->
                                            parsedJson

                                        is JSONObject ->
                                            parsedJson.optJSONArray("series")
                                                ?: parsedJson.optJSONArray("data")

                                        else -> null
                                    }

                                if (seriesArray != null) {

                                    for (i in 0 until seriesArray.length()) {

                                        val json =
                                            seriesArray.optJSONObject(i)
                                                ?: continue

                                        val seriesId =
                                            json.optString("series_id")
                                                .trim()

                                        if (seriesId.isBlank()) continue

                                        val seriesName =
                                            json.optString("name")
                                                .trim()

                                        val seriesPoster =
                                            json.optString("cover")
                                                .trim()

                                        val categoryId =
                                            json.optString("category_id")
                                                .trim()

                                        // Assigning into the map keyed by series id means a
                                        // repeated id keeps the last record.
                                        importedSeriesById[seriesId] =

                                            Series(
                                                name = seriesName.ifBlank {
                                                    "Serie $seriesId"
                                                },
                                                cover = seriesPoster,
                                                seriesId = seriesId,
                                                categoryId = categoryId
                                            )

                                        // Categories are built from the series themselves. Each
                                        // new id is added once, named from the entry's
                                        // category_name when present.
                                        if (categoryId.isNotBlank()) {

                                            val categoryExists =
                                                importedSeriesCategories.any {

                                                    it.categoryId == categoryId
                                                }

                                            if (!categoryExists) {

                                                importedSeriesCategories.add(

                                                    SeriesCategory(
                                                        categoryId = categoryId,
                                                        categoryName = json
                                                            .optString("category_name")
                                                            .trim()
                                                            .ifBlank {
                                                                "Categoría $categoryId"
                                                            }
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }

                            } catch (e: Exception) {

                                Log.e(
                                    "SERIES_DIRECT_PARSE",
                                    "Error leyendo series",
                                    e
                                )
                            }
                        }

                    } else {

                        // Same pattern as the movies: three threads, one task per category and an
                        // ordered merge. coerceAtLeast(1) is kept, although this branch always has
                        // at least one category.
                        val totalSeriesCategories =
                            importedSeriesCategories.size.coerceAtLeast(1)

                        val seriesExecutor =
                            Executors.newFixedThreadPool(3)

                        try {

                            val seriesTasks =
                                importedSeriesCategories.map { seriesCategory ->

                                    Callable {

                                        val categorySeries =
                                            ArrayList<Series>()

                                        try {

                                            val seriesResponse =
                                                XtreamApi.getSeriesByCategory(
                                                    server = server,
                                                    username = username,
                                                    password = password,
                                                    categoryId =
                                                        seriesCategory.categoryId
                                                )

                                            if (!seriesResponse.isNullOrBlank()) {

                                                val parsedJson =
                                                    JSONTokener(seriesResponse)
                                                        .nextValue()

                                                val seriesArray =
                                                    when (parsedJson) {

                                                        is JSONArray ->
                                                            parsedJson

                                                        is JSONObject ->
                                                            parsedJson.optJSONArray("series")
                                                                ?: parsedJson.optJSONArray("data")

                                                        else -> null
                                                    }

                                                if (seriesArray != null) {

                                                    for (j in 0 until seriesArray.length()) {

                                                        val json =
                                                            seriesArray.optJSONObject(j)
                                                                ?: continue

                                                        val seriesId =
                                                            json.optString("series_id")
                                                                .trim()

                                                        if (seriesId.isBlank()) continue

                                                        val seriesName =
                                                            json.optString("name")
                                                                .trim()

                                                        val seriesPoster =
                                                            json.optString("cover")
                                                                .trim()

                                                        // A blank category falls back to the requested one,
                                                        // so every series from this path has a non-blank
                                                        // category id.
                                                        val categoryId =
                                                            json.optString("category_id")
                                                                .trim()
                                                                .ifBlank {
                                                                    seriesCategory.categoryId
                                                                }

                                                        categorySeries.add(

                                                            Series(

                                                                name =
                                                                    seriesName.ifBlank {
                                                                        "Serie $seriesId"
                                                                    },

                                                                cover =
                                                                    seriesPoster,

                                                                seriesId =
                                                                    seriesId,

                                                                categoryId =
                                                                    categoryId
                                                            )
                                                        )
                                                    }
                                                }
                                            }

                                        } catch (e: Exception) {

                                            Log.e(
                                                "SERIES_IMPORT",
                                                "Error en categoría=${seriesCategory.categoryId}",
                                                e
                                            )
                                        }

                                        categorySeries
                                    }
                                }

                            val seriesFutures =
                                seriesTasks.map { task ->

                                    seriesExecutor.submit(task)
                                }

                            for ((index, future) in seriesFutures.withIndex()) {

                                val categorySeries =
                                    future.get()

                                for (series in categorySeries) {

                                    importedSeriesById[series.seriesId] =
                                        series
                                }

                                // With 4 categories, index 0 gives 70 + 25/4 = 76 and index 3
                                // gives 95; coerceIn keeps the value inside 70–95.
                                val seriesProgress =
                                    70 +
                                            (((index + 1) * 25) /
                                                    totalSeriesCategories)

                                runOnUiThread {

                                    progressImport.progress =
                                        seriesProgress.coerceIn(70, 95)

                                    txtImportStatus.text =
                                        "Importando series... " +
                                                "${seriesProgress.coerceIn(70, 95)}%"
                                }
                            }

                        } finally {

                            // Shut down in finally as with the other pools; the future.get calls
                            // have already waited on every task before it runs on success.
                            seriesExecutor.shutdown()
                        }
                    }

                    // A mutable copy so entries can be replaced by index in the single-category
                    // step below.
                    val importedSeries =
                        importedSeriesById.values.toMutableList()

// =====================================================
// SI SOLO EXISTE UNA CATEGORÍA,
// ASIGNARLA A LAS SERIES SIN CATEGORÍA
// =====================================================

                    if (
                        importedSeriesCategories.size == 1
                        && importedSeries.isNotEmpty()
                    ) {

                        // Series with a blank category are moved into the only category.
                        // Per-category results never have a blank id, so this affects series from
                        // the direct request.
                        val onlyCategoryId =
                            importedSeriesCategories.first().categoryId

                        for (i in importedSeries.indices) {

                            val series =
                                importedSeries[i]

                            if (series.categoryId.isBlank()) {

                                importedSeries[i] =

                                    series.copy(
                                        categoryId = onlyCategoryId
                                    )
                            }
                        }
                    }

                    Log.d(
                        "SERIES_RESULT",
                        "Series=${importedSeries.size} Categorías=${importedSeriesCategories.size}"
                    )

                    // Like movie categories, series categories are one global list that is
                    // cleared, refilled and saved under this playlist id.
                    if (importedSeriesCategories.isNotEmpty()) {

                        SeriesCategoryRepository
                            .categories
                            .clear()

                        SeriesCategoryRepository
                            .categories
                            .addAll(importedSeriesCategories)

                        SeriesCategoryStorage.saveCategories(
                            this,
                            playlistId,
                            SeriesCategoryRepository.categories
                        )
                    }

                    // With no series nothing is saved, and only a log line records it.
                    if (importedSeries.isEmpty()) {

                        Log.d(
                            "SERIES",
                            "NO SE IMPORTARON SERIES"
                        )

                    } else {

                        SeriesRepository.saveForPlaylist(
                            playlistId,
                            importedSeries
                        )

                        SeriesStorage.saveSeries(
                            this,
                            playlistId,
                            importedSeries
                        )

                        Log.d(
                            "SERIES",
                            "Importadas=${importedSeries.size}"
                        )
                    }

                    // The playlist is selected again and each content repository is given this
                    // playlist id, after all content for it has been saved above.
                    PlaylistRepository.selectPlaylist(playlistId)

                    ChannelRepository.loadPlaylist(playlistId)

                    CategoryRepository.loadPlaylist(playlistId)

                    MovieRepository.loadPlaylist(playlistId)

                    SeriesRepository.loadPlaylist(playlistId)

                    Log.d(
                        "IMPORT_RESULT",
                        "Playlist=$playlistId" +
                                " TV categorías=${importedCategories.size}" +
                                " TV canales=${importedChannels.size}" +
                                " Películas=${importedMovies.size}" +
                                " Series=${importedSeries.size}"
                    )

                    // The request is consumed only with a positive request id and a non-blank
                    // device id. It is marked completed only when consume reports true.
                    if (remoteRequestId > 0L) {

                        if (remoteDeviceId.isNotBlank()) {

                            val consumed =
                                RemotePlaylistManager.consume(
                                    deviceId = remoteDeviceId,
                                    requestId = remoteRequestId
                                )

                            Log.d(
                                "REMOTE_PLAYLIST",
                                "Petición=$remoteRequestId consumida=$consumed"
                            )

                            if (consumed) {

                                RemotePlaylistManager.markCompleted(
                                    this,
                                    remoteRequestId
                                )
                            }
                        }
                    }


                    // Runs on the main thread. apply writes the preferences asynchronously and
                    // stores the normalized server string, not the text as typed.
                    runOnUiThread {
                        progressImport.progress = 100
                        txtImportStatus.text = "Importación completada - 100%"

                        getSharedPreferences("xtream", MODE_PRIVATE)
                            .edit()
                            .putString("server", server)
                            .putString("username", username)
                            .putString("password", password)
                            .apply()

                        // The 400 ms delay keeps the completion text visible briefly before the
                        // views are reset and MainActivity starts.
                        progressImport.postDelayed({
                            progressImport.visibility =
                                ProgressBar.GONE

                            txtImportStatus.visibility =
                                TextView.GONE

                            btnConnect.visibility =
                                Button.VISIBLE

                            // This local val shadows the activity's intent property. Inside these
                            // lambdas this still refers to the activity, since Kotlin lambdas do
                            // not rebind it.
                            val intent =
                                Intent(
                                    this,
                                    MainActivity::class.java
                                )

                            intent.putExtra("playlist_id", playlistId)
                            startActivity(intent)

                            // finish removes this screen, so going back from MainActivity does not
                            // return to the login form.
                            finish()
                        }, 400)
                    }

                } catch (e: Exception) {

                    // Reached for any exception thrown outside the per-category catches. The
                    // playlist entry saved earlier and any content saved before the failure stay
                    // in place.
                    Log.e(
                        "XTREAM_IMPORT",
                        "Error durante la importación",
                        e
                    )

                    runOnUiThread {

                        // The progress bar stays visible at its last value and the message is
                        // shown beside it. The button comes back so the user can retry with the
                        // same fields.
                        progressImport.visibility =
                            ProgressBar.VISIBLE

                        txtImportStatus.visibility =
                            TextView.VISIBLE

                        btnConnect.visibility =
                            Button.VISIBLE

                        txtImportStatus.text =
                            "Error: ${e.message}"

                        Toast.makeText(
                            this,
                            "Error durante la importación",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            }.start()
        }
        // Placed after setOnClickListener so the posted click reaches the listener. The import
        // then runs with the M3U values written into the fields above.
        if (isM3uAutoImport) {

            btnConnect.post {

                btnConnect.performClick()
            }
        }
    }
}

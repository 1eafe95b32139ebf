/*
 * Refreshes the live TV channels and categories of the selected Xtream playlist on a background
 * thread, at most once every six hours per playlist. updateLiveTvIfNeeded claims an atomic flag so
 * that only one refresh from this object runs at a time, picks and validates the playlist, then
 * checks a per-playlist timestamp in shared preferences. It then downloads the categories and
 * fetches channels either per category on a small thread pool or, when no categories come back, in
 * a single request. The results go to both the storage and the repository objects, and the
 * timestamp is written only after the channels are saved, so an empty or failed run leaves the
 * existing data and timestamp untouched.
 */
package com.example.smart7seven

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object XtreamBackgroundUpdater {
    private const val TAG = "XTREAM_BACKGROUND"
    private const val PREFS = "xtream_background_update"
    private const val KEY_LAST_UPDATE_PREFIX = "last_update_"
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private const val UPDATE_INTERVAL_MS = 6L * 60L * 60L * 1000L

    /**
     * Set by compareAndSet on entry and cleared in the worker's finally block, so early returns
     * and exceptions still release it.
     */
    private val updating = AtomicBoolean(false)

    fun updateLiveTvIfNeeded(context: Context) {
        // The application context is captured so the worker thread does not hold on to the
        // caller's context.
        val appContext = context.applicationContext
        // A second call while a refresh is running returns at once; it is not queued for later.
        if (!updating.compareAndSet(false, true)) {
            Log.d(TAG, "Ya hay una actualización en curso")
            return
        }

        Thread {
            try {
                val playlists = PlaylistStorage.loadPlaylists(appContext)
                if (playlists.isEmpty()) {
                    Log.d(TAG, "No hay playlists guardadas")
                    return@Thread
                }

                val selectedId = PlaylistStorage.loadSelectedPlaylistId(appContext)
                // Falls back to the first stored playlist when the selected id is missing or
                // matches no playlist.
                val playlist = playlists.firstOrNull { it.id == selectedId }
                    ?: playlists.firstOrNull()

                if (playlist == null) {
                    Log.d(TAG, "No hay playlist seleccionada")
                    return@Thread
                }

                if (!playlist.type.equals("Xtream", ignoreCase = true)) {
                    Log.d(TAG, "La playlist seleccionada no es Xtream")
                    return@Thread
                }

                val baseUrl = playlist.server.trim().trimEnd('/')
                val username = playlist.username.trim()
                val password = playlist.password.trim()
                val playlistId = playlist.id

                if (baseUrl.isBlank() || username.isBlank() || password.isBlank() || playlistId.isBlank()) {
                    Log.w(TAG, "La playlist Xtream no tiene todos los datos necesarios")
                    return@Thread
                }

                // The timestamp is written only by markUpdated after a successful save, so a run
                // that fails or finds nothing is retried on the very next call.
                if (!needsUpdate(appContext, playlistId)) {
                    Log.d(TAG, "Actualización omitida: todavía no han pasado 6 horas")
                    return@Thread
                }

                Log.d(TAG, "Iniciando actualización silenciosa de TV")

                val categories = downloadCategories(baseUrl, username, password)
                // The per-category path is used whenever categories were parsed; otherwise one
                // request fetches the full list.
                val channels = if (categories.isNotEmpty()) {
                    downloadChannelsByCategories(baseUrl, username, password, categories)
                } else {
                    downloadAllChannels(baseUrl, username, password)
                }

                // Returning before any save keeps the previous channels and does not record an
                // update time.
                if (channels.isEmpty()) {
                    Log.w(TAG, "No se obtuvieron canales. Se conservan los datos actuales")
                    return@Thread
                }

                // With no downloaded categories, they are synthesized from the channels' ids; for
                // example, ids "5", "5", "9" and "" give "Categoría 5" and "Categoría 9", both
                // with parent 0.
                if (categories.isEmpty()) {
                    categories.addAll(
                        channels
                            .map { it.categoryId }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .map { Category(it, "Categoría $it", 0) }
                    )
                }

                // This can still be empty if every channel had a blank category id, and in that
                // case the stored categories are not overwritten.
                if (categories.isNotEmpty()) {
                    CategoryStorage.saveCategories(appContext, playlistId, categories)
                    CategoryRepository.saveForPlaylist(playlistId, categories)
                }

                // Disk storage and the in-memory repository receive the same list, and markUpdated
                // comes last so an exception here leaves the timestamp unchanged.
                ChannelStorage.saveChannels(appContext, playlistId, channels)
                ChannelRepository.saveForPlaylist(playlistId, channels)
                markUpdated(appContext, playlistId)

                Log.d(
                    TAG,
                    "Actualización completada: ${categories.size} categorías, ${channels.size} canales"
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error en actualización silenciosa", e)
            } finally {
                updating.set(false)
            }
        }.apply {
            name = "XtreamBackgroundUpdater"
            start()
        }
    }

    /**
     * Returns a mutable list so the caller can append synthesized categories. A null, blank or
     * unparsable response gives an empty list, and a parse error partway through keeps the entries
     * read before it.
     */
    private fun downloadCategories(
        baseUrl: String,
        username: String,
        password: String
    ): MutableList<Category> {
        val categories = mutableListOf<Category>()
        val json = XtreamApi.getLiveCategories(baseUrl, username, password) ?: return categories
        if (json.isBlank()) return categories

        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                // Entries that are not objects, or that have a blank category_id, are skipped.
                val obj = arr.optJSONObject(i) ?: continue
                val categoryId = obj.optString("category_id").trim()
                if (categoryId.isBlank()) continue

                categories.add(
                    Category(
                        category_id = categoryId,
                        category_name = obj.optString("category_name"),
                        parent_id = obj.optInt("parent_id", 0)
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error leyendo categorías TV", e)
        }

        return categories
    }

    /**
     * Issues one request per category on three pool threads and merges the results in category
     * order. A failing category loses only its own channels.
     */
    private fun downloadChannelsByCategories(
        baseUrl: String,
        username: String,
        password: String,
        categories: List<Category>
    ): MutableList<Channel> {
        // An insertion-ordered map, so a stream id seen again replaces the stored channel but
        // keeps its first position.
        val channelsById = linkedMapOf<String, Channel>()
        val executor = Executors.newFixedThreadPool(3)

        try {
            val futures = categories.map { category ->
                executor.submit(Callable {
                    val categoryId = category.category_id.trim()
                    val result = mutableListOf<Channel>()
                    if (categoryId.isBlank()) return@Callable result

                    try {
                        val response = XtreamApi.getLiveStreamsByCategory(
                            baseUrl,
                            username,
                            password,
                            categoryId
                        )
                        if (response.isNullOrBlank()) return@Callable result

                        // Accepts either a bare array or an object that wraps the array under
                        // live_streams, streams or data, tried in that order.
                        val root = JSONTokener(response).nextValue()
                        val arr = when (root) {
                            is JSONArray -> root
                            is JSONObject ->
                                root.optJSONArray("live_streams")
                                    ?: root.optJSONArray("streams")
                                    ?: root.optJSONArray("data")
                            else -> null
                        } ?: return@Callable result

                        for (i in 0 until arr.length()) {
                            val obj = arr.optJSONObject(i) ?: continue
                            val streamId = obj.optString("stream_id").trim()
                            if (streamId.isBlank()) continue

                            result.add(
                                Channel(
                                    name = obj.optString("name"),
                                    url = "$baseUrl/live/$username/$password/$streamId.ts",
                                    logo = obj.optString("stream_icon"),
                                    streamId = streamId,
                                    categoryId = obj.optString("category_id").trim().ifBlank { categoryId }
                                )
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error descargando categoría=$categoryId", e)
                    }
                    result
                })
            }

            // Channels present in several categories are kept once, keyed by stream id
            futures.forEach { future ->
                try {
                    // get() blocks until that task finishes, so merging follows submission order,
                    // not completion order.
                    future.get().forEach { channel ->
                        channelsById[channel.streamId] = channel
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error esperando descarga de categoría", e)
                }
            }
        } finally {
            // Runs even if submission or merging throws, so the pool's threads are released.
            executor.shutdown()
        }

        return channelsById.values.toMutableList()
    }

    /**
     * Uses the same parsing as the per-category path, but category ids stay blank when an entry
     * lacks one, which is why the caller filters out blanks when it synthesizes categories.
     */
    private fun downloadAllChannels(
        baseUrl: String,
        username: String,
        password: String
    ): MutableList<Channel> {
        val channels = mutableListOf<Channel>()
        val response = XtreamApi.getLiveStreams(baseUrl, username, password) ?: return channels
        if (response.isBlank()) return channels

        try {
            val root = JSONTokener(response).nextValue()
            val arr = when (root) {
                is JSONArray -> root
                is JSONObject ->
                    root.optJSONArray("live_streams")
                        ?: root.optJSONArray("streams")
                        ?: root.optJSONArray("data")
                else -> null
            } ?: return channels

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val streamId = obj.optString("stream_id").trim()
                if (streamId.isBlank()) continue

                channels.add(
                    Channel(
                        name = obj.optString("name"),
                        url = "$baseUrl/live/$username/$password/$streamId.ts",
                        logo = obj.optString("stream_icon"),
                        streamId = streamId,
                        categoryId = obj.optString("category_id").trim()
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error leyendo todos los canales", e)
        }

        return channels
    }

    private fun needsUpdate(context: Context, playlistId: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_UPDATE_PREFIX + playlistId, 0L)
        // A missing key reads as 0, so the first check for a playlist always passes. A run stored
        // at 10:00 is skipped at 15:59 and allowed at 16:00.
        return System.currentTimeMillis() - last >= UPDATE_INTERVAL_MS
    }

    /**
     * apply() commits the value to memory at once and writes it to disk asynchronously.
     */
    private fun markUpdated(context: Context, playlistId: String) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_UPDATE_PREFIX + playlistId, System.currentTimeMillis())
            .apply()
    }
}

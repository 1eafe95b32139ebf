/*
 * Keeps an in-memory program guide per playlist and stream, filled by background coroutines that
 * call XtreamApi.getShortEpg for each channel, turn the JSON reply into EpgData with parseEpg and
 * store it with put. updateAll, updateOne and updateCategory differ in how many channels they
 * fetch, how they pace them and which callbacks they post. updateAll keeps one job per playlist in
 * updateJobs, and startAutoUpdate keeps a looping job in autoUpdateJobs that calls updateAll every
 * ten minutes. Callbacks run on the main looper, and stopAutoUpdate, clear and clearAll cancel the
 * tracked jobs.
 */
package com.example.smart7seven

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

object EpgRepository {

    data class EpgData(
        val currentProgram: String = "",
        val nextProgram: String = "",
        val startTimestamp: Long = 0,
        val stopTimestamp: Long = 0
    ) {
        /**
         * Gives the elapsed share of the current program as a percentage, from epoch seconds:
         * start 1000, stop 1600 and now 1300 give 300*100/600 = 50. A time before start gives a
         * negative value and one after stop gives more than 100, and both are clamped to the range
         * 0 to 100.
         */
        fun progress(): Int {
            if (startTimestamp <= 0 || stopTimestamp <= startTimestamp) {
                return 0
            }

            // Seconds, to match the timestamps that parseTimestamp always returns in seconds.
            val now = System.currentTimeMillis() / 1000

            val value = ((now - startTimestamp) * 100 / (stopTimestamp - startTimestamp))
                .coerceIn(0, 100)

            return value.toInt()
        }
    }

    /**
     * SupervisorJob keeps one failing job from cancelling the scope and its other jobs, and the IO
     * dispatcher carries the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Every callback is posted here, so callers get them on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds one updateAll run per playlist, and a new call cancels the run already stored.
     */
    private val updateJobs =
        ConcurrentHashMap<String, Job>()

    // bucles de auto update, separados de updateJobs para que updateAll no los cancele
    private val autoUpdateJobs =
        ConcurrentHashMap<String, Job>()

    // CACHE PRINCIPAL
    // playlistId -> streamId -> EPG
    private val cache =
        ConcurrentHashMap<String, ConcurrentHashMap<String, EpgData>>()

    /**
     * Obtiene EPG desde memoria.
     */
    fun get(
        playlistId: String,
        streamId: String
    ): EpgData? {

        // Null until a fetch for this playlist and stream has produced a parsed entry.
        return cache[playlistId]?.get(streamId)
    }

    /**
     * Guarda EPG en memoria.
     */
    fun put(
        playlistId: String,
        streamId: String,
        data: EpgData
    ) {

        // Blank ids are dropped without storing, so get never finds an entry under a blank key.
        if (playlistId.isBlank() || streamId.isBlank()) {
            return
        }

        // The inner map for a playlist is created on its first stored stream.
        cache
            .getOrPut(playlistId) {
                ConcurrentHashMap()
            }[streamId] = data
    }

    /**
     * Actualiza TODOS los canales de una playlist.
     */
    fun updateAll(
        playlistId: String,
        channels: List<Channel>,
        server: String,
        username: String,
        password: String,
        onFinished: (() -> Unit)? = null
    ) {

        // On bad input no job starts and any earlier run keeps going, but onFinished is still
        // posted so a waiting caller is released.
        if (
            playlistId.isBlank() ||
            server.isBlank() ||
            username.isBlank() ||
            password.isBlank()
        ) {

            mainHandler.post {
                onFinished?.invoke()
            }

            return
        }

        // The earlier run, if any, stops at its next delay, so only the newest run finishes and
        // posts onFinished.
        updateJobs[playlistId]?.cancel()

        updateJobs[playlistId] =
            scope.launch {

                // Channels are fetched one at a time, and those with a blank streamId are skipped
                // without the pause.
                channels.forEach { channel ->

                    if (channel.streamId.isBlank()) {
                        return@forEach
                    }

                    // A failure is logged for that channel only, and the loop goes on to the next
                    // one.
                    try {

                        val raw =
                            XtreamApi.getShortEpg(
                                server = server,
                                username = username,
                                password = password,
                                streamId = channel.streamId
                            )

                        // A null result leaves the channel's previous cache entry in place.
                        val epg = parseEpg(raw)

                        if (epg != null) {

                            put(
                                playlistId,
                                channel.streamId,
                                epg
                            )
                        }

                    } catch (e: Exception) {

                        Log.e(
                            "EPG_REPOSITORY",
                            "Error cargando EPG",
                            e
                        )
                    }

                    // pausa entre canales
                    delay(35)
                }

                // Posted once after the whole list, and a run cancelled at its delay never reaches
                // this line.
                mainHandler.post {
                    onFinished?.invoke()
                }
            }
    }

    /**
     * Actualiza un solo canal.
     */
    fun updateOne(
        playlistId: String,
        channel: Channel,
        server: String,
        username: String,
        password: String,
        onFinished: (() -> Unit)? = null
    ) {

        // Same guard as updateAll, with the single channel's streamId also required.
        if (
            playlistId.isBlank() ||
            channel.streamId.isBlank() ||
            server.isBlank() ||
            username.isBlank() ||
            password.isBlank()
        ) {

            mainHandler.post {
                onFinished?.invoke()
            }

            return
        }

        // This job is not stored in updateJobs, so stopAutoUpdate, clear and clearAll do not
        // cancel it.
        scope.launch {

            try {

                val raw =
                    XtreamApi.getShortEpg(
                        server = server,
                        username = username,
                        password = password,
                        streamId = channel.streamId
                    )

                val epg = parseEpg(raw)

                if (epg != null) {

                    put(
                        playlistId,
                        channel.streamId,
                        epg
                    )
                }

            } catch (e: Exception) {

                Log.e(
                    "EPG_REPOSITORY",
                    "Error cargando EPG de ${channel.name}",
                    e
                )
            }

            // Posted whether the fetch succeeded, failed or returned nothing usable.
            mainHandler.post {
                onFinished?.invoke()
            }
        }
    }
    /**
     * Fetches a list of channels with a 90 ms pause between them and returns the Job, which the
     * caller must keep to cancel it, because it is not stored here. onChannelUpdated is posted
     * with the streamId of each channel whose entry was stored, and onFinished is posted at the
     * end.
     */
    fun updateCategory(
        playlistId: String,
        channels: List<Channel>,
        server: String,
        username: String,
        password: String,
        onChannelUpdated: ((String) -> Unit)? = null,
        onFinished: (() -> Unit)? = null
    ): Job {

        return scope.launch {

            // The check runs inside the coroutine, so on bad input onFinished is still posted
            // asynchronously and a Job is still returned.
            if (
                playlistId.isBlank() ||
                server.isBlank() ||
                username.isBlank() ||
                password.isBlank()
            ) {

                mainHandler.post {
                    onFinished?.invoke()
                }

                return@launch
            }

            for (channel in channels) {

                if (channel.streamId.isBlank()) {
                    continue
                }

                try {

                    val raw =
                        XtreamApi.getShortEpg(
                            server = server,
                            username = username,
                            password = password,
                            streamId = channel.streamId
                        )

                    val epg =
                        EpgRepository.parseEpg(raw)

                    if (epg != null) {

                        EpgRepository.put(
                            playlistId = playlistId,
                            streamId = channel.streamId,
                            data = epg
                        )

                        // Only channels that produced a parsed entry are reported, so failed or
                        // empty replies give no per-channel callback.
                        mainHandler.post {

                            onChannelUpdated?.invoke(
                                channel.streamId
                            )
                        }
                    }

                } catch (e: Exception) {

                    Log.e(
                        "EPG_REPOSITORY",
                        "Error EPG categoría canal=${channel.name}",
                        e
                    )
                }

                // pausa entre canales
                delay(90)
            }

            mainHandler.post {
                onFinished?.invoke()
            }
        }
    }

    /**
     * Auto update cada 10 minutos.
     */
    fun startAutoUpdate(
        playlistId: String,
        channelsProvider: () -> List<Channel>,
        credentialsProvider: () -> Triple<String, String, String>?,
        onFinished: (() -> Unit)? = null
    ) {

        // A blank id starts no loop and leaves any existing loop untouched.
        if (playlistId.isBlank()) {
            return
        }

        // Replaces the playlist's earlier loop, so there is at most one loop per playlist.
        autoUpdateJobs[playlistId]?.cancel()

        autoUpdateJobs[playlistId] =
            scope.launch {

                // Runs until cancelled. updateAll only launches its own job and returns, so each
                // wait counts from the start of a round, not from its end.
                while (true) {

                    val credentials =
                        credentialsProvider()

                    // When the provider returns null the round does nothing, including posting
                    // onFinished, and the loop just waits for the next round.
                    if (credentials != null) {

                        val server = credentials.first
                        val username = credentials.second
                        val password = credentials.third

                        updateAll(
                            playlistId = playlistId,
                            channels = channelsProvider(),
                            server = server,
                            username = username,
                            password = password,
                            onFinished = onFinished
                        )
                    }

                    // 10 minutes times 60_000 gives 600_000 ms between rounds.
                    delay(AUTO_UPDATE_MINUTES * 60_000)
                }
            }
    }

    /**
     * Detiene actualización automática.
     */
    fun stopAutoUpdate(
        playlistId: String
    ) {

        // Stops the loop and any running updateAll for the playlist, while its cached entries
        // stay.
        autoUpdateJobs.remove(playlistId)?.cancel()

        updateJobs.remove(playlistId)?.cancel()
    }

    /**
     * Limpia cache de una playlist.
     */
    fun clear(
        playlistId: String
    ) {

        // Drops the cached entries and then cancels the jobs. A job from updateOne or
        // updateCategory is untracked and may still store entries afterwards.
        cache.remove(playlistId)

        autoUpdateJobs.remove(playlistId)?.cancel()

        updateJobs.remove(playlistId)?.cancel()
    }

    /**
     * Limpia todo.
     */
    fun clearAll() {

        // Cancels every tracked job before emptying the maps and the cache.
        autoUpdateJobs.values.forEach {
            it.cancel()
        }

        autoUpdateJobs.clear()

        updateJobs.values.forEach {
            it.cancel()
        }

        updateJobs.clear()

        cache.clear()
    }

    /**
     * Parsea JSON EPG de Xtream.
     */
    private fun parseEpg(raw: String?): EpgData? {

        // A missing or blank reply gives null, so the caller keeps the old entry.
        if (raw.isNullOrBlank()) {
            return null
        }

        return try {

            val root = JSONObject(raw)

            // Without an epg_listings array there is nothing to store, and the method returns
            // null.
            val listings =
                root.optJSONArray("epg_listings")
                    ?: return null

            // An empty listing returns an empty EpgData, which replaces the cached entry with
            // blank titles and a progress of 0.
            if (listings.length() == 0) {
                return EpgData()
            }

            val current =
                listings.optJSONObject(0)
                    ?: return EpgData()

            // The second listing is optional, and without it nextProgram ends up empty.
            val next =
                if (listings.length() > 1) {
                    listings.optJSONObject(1)
                } else {
                    null
                }

            EpgData(
                currentProgram =
                    cleanTitle(
                        current.optString("title")
                    ),

                nextProgram =
                    cleanTitle(
                        next?.optString("title").orEmpty()
                    ),

                startTimestamp =
                    parseTimestamp(
                        current.optString("start_timestamp")
                    ),

                stopTimestamp =
                    parseTimestamp(
                        current.optString("stop_timestamp")
                    )
            )

        } catch (e: Exception) {

            Log.e(
                "EPG_REPOSITORY",
                "Error procesando EPG",
                e
            )

            // Malformed JSON is logged and treated like a missing reply.
            null
        }
    }

    /**
     * Convierte timestamps.
     */
    private fun parseTimestamp(value: String): Long {

        // Numbers above 10_000_000_000 are taken as milliseconds, so 1700000000000 becomes
        // 1700000000, while smaller numbers are kept as seconds.
        val number = value.trim().toLongOrNull()

        if (number != null) {

            return if (number > 10_000_000_000L) {
                number / 1000L
            } else {
                number
            }
        }

        // The patterns are tried in order. No time zone is set, so the device default is used, and
        // a pattern that fails to parse throws and is skipped.
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss"
        )

        formats.forEach { pattern ->

            try {

                val format =
                    SimpleDateFormat(
                        pattern,
                        Locale.US
                    )

                val date =
                    format.parse(value)

                if (date != null) {
                    return date.time / 1000L
                }

            } catch (_: Exception) {
            }
        }

        // Zero when nothing matched, which makes progress return 0.
        return 0L
    }

    /**
     * Limpia títulos EPG.
     */
    private fun cleanTitle(
        value: String
    ): String {

        if (value.isBlank()) {
            return ""
        }

        var clean = value.trim()

        // intenta decodificar base64
        try {

            // Base64.DEFAULT rejects input that is not valid base64 by throwing, and the catch
            // below keeps the trimmed original.
            val decoded =
                Base64.decode(
                    clean,
                    Base64.DEFAULT
                )

            // Strict UTF-8: a plain title read as base64 gives invalid bytes, which throw here.
            val decodedText =
                Charsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(decoded))
                    .toString()
                    .trim()

            // The decoded text replaces the title only if it has no control characters and
            // contains a letter or digit. If decoding throws, the trimmed original is kept.
            if (
                decodedText.isNotBlank() &&
                decodedText.none { it.isISOControl() } &&
                decodedText.any {
                    it.isLetterOrDigit()
                }
            ) {

                clean = decodedText
            }

        } catch (_: Exception) {
        }

        // Only these five HTML entities are replaced, and any other entity stays in the text as
        // written.
        return clean
            .replace("&amp;", "&")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .trim()
    }

    /**
     * Multiplied by 60_000 in startAutoUpdate to give the delay in milliseconds.
     */
    private const val AUTO_UPDATE_MINUTES = 10L
}

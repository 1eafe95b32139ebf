/*
 * Persists lists of Channel as Gson JSON strings in one private SharedPreferences file, either
 * under a single shared key or under a per-playlist key built from a prefix plus the playlist id.
 * The save, load, exists and delete methods each open that same file. Both loads go through one
 * parser, which turns missing or unreadable data into an empty list. Writes use apply(), so they
 * reach disk asynchronously, while later reads in the same process see the new value at once.
 */
package com.example.smart7seven

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ChannelStorage {

    /**
     * Every method here reads and writes this one preferences file.
     */
    private const val PREFS_NAME = "SMART7SEVEN"

    /**
     * Key for the list saved without a playlist. It differs from every prefixed playlist key, so
     * the two save overloads never overwrite each other.
     */
    private const val KEY_CHANNELS = "channels"

    // soporte playlist
    private const val KEY_CHANNELS_PREFIX = "channels_playlist_"

    private val gson = Gson()

    // ===============================
    // GUARDAR
    // ===============================

    fun saveChannels(context: Context, channels: List<Channel>) {

        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        val json = gson.toJson(channels)

        // The whole list replaces any earlier value under this key; nothing is merged.
        prefs.edit()
            .putString(KEY_CHANNELS, json)
            .apply()
    }

    // ===============================
    // GUARDAR POR PLAYLIST
    // ===============================

    fun saveChannels(
        context: Context,
        playlistId: String,
        channels: List<Channel>
    ) {

        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        val json = gson.toJson(channels)

        prefs.edit()
            .putString(
                playlistKey(playlistId),
                json
            )
            .apply()
    }

    // ===============================
    // CARGAR
    // ===============================

    fun loadChannels(context: Context): List<Channel> {

        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        // When nothing has been stored yet, callers get an empty list rather than null.
        val json = prefs.getString(
            KEY_CHANNELS,
            null
        ) ?: return mutableListOf()

        return parseChannels(json)
    }

    // ===============================
    // CARGAR POR PLAYLIST
    // ===============================

    fun loadChannels(
        context: Context,
        playlistId: String
    ): List<Channel> {

        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        val json = prefs.getString(
            playlistKey(playlistId),
            null
        ) ?: return mutableListOf()

        return parseChannels(json)
    }

    // ===============================
    // EXISTS
    // ===============================

    fun hasChannels(
        context: Context,
        playlistId: String
    ): Boolean {

        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        // This tests only whether the key exists, so a saved empty list ("[]") still returns true.
        return prefs.contains(
            playlistKey(playlistId)
        )
    }

    // ===============================
    // DELETE
    // ===============================

    fun deleteChannels(
        context: Context,
        playlistId: String
    ) {

        // Only the per-playlist entry is removed; the shared KEY_CHANNELS entry stays.
        context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
            .edit()
            .remove(
                playlistKey(playlistId)
            )
            .apply()
    }

    // ===============================
    // HELPERS
    // ===============================

    private fun playlistKey(
        playlistId: String
    ): String {
        // For example, playlistId "abc" becomes "channels_playlist_abc".
        return KEY_CHANNELS_PREFIX + playlistId
    }

    private fun parseChannels(
        json: String
    ): List<Channel> {

        return try {

            // The anonymous TypeToken subclass keeps the generic List<Channel> type at runtime, so
            // Gson builds Channel elements instead of generic maps.
            val type =
                object :
                    TypeToken<List<Channel>>() {}.type

            // Gson returns null for empty input or the literal null, which becomes an empty list
            // here.
            gson.fromJson<List<Channel>>(
                json,
                type
            ) ?: mutableListOf()

        } catch (e: Exception) {

            // Malformed JSON is logged and swallowed, so callers cannot tell corrupt data from no
            // data.
            Log.e(
                "CHANNEL_STORAGE",
                "Error cargando canales",
                e
            )

            mutableListOf()
        }
    }
}

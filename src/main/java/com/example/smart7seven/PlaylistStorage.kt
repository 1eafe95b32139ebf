/*
 * Persists the playlists and the selected playlist id in one private SharedPreferences file,
 * storing the whole playlist list as a single Gson JSON string under one key. Writes use apply(),
 * so they reach disk asynchronously, and each save replaces the previous value outright.
 */
package com.example.smart7seven

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PlaylistStorage {

    private const val PREF_NAME = "smart7seven"

    private const val KEY_PLAYLISTS = "playlists"

    // Guardar cuál está seleccionada
    private const val KEY_SELECTED_PLAYLIST = "selected_playlist_id"

    // 💾 Guardar TODAS las playlists
    fun savePlaylists(context: Context, playlists: List<Playlist>) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val json = Gson().toJson(playlists)
        prefs.edit().putString(KEY_PLAYLISTS, json).apply()
    }

    // 📥 Cargar TODAS las playlists
    fun loadPlaylists(context: Context): List<Playlist> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // With nothing stored yet, an empty list is returned without parsing.
        val json = prefs.getString(KEY_PLAYLISTS, null) ?: return mutableListOf()

        // The anonymous TypeToken subclass keeps the List<Playlist> element type that erasure
        // would lose, so Gson builds Playlist objects instead of generic maps.
        val type = object : TypeToken<List<Playlist>>() {}.type
        return Gson().fromJson(json, type)
    }

    // Guardar ID de playlist seleccionada
    fun saveSelectedPlaylistId(context: Context, playlistId: String) {
        // Blank ids are ignored, so this cannot erase a stored selection; only
        // clearSelectedPlaylistId removes it.
        if (playlistId.isBlank()) return
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_PLAYLIST, playlistId)
            .apply()
    }

    // Leer ID de playlist seleccionada
    fun loadSelectedPlaylistId(context: Context): String {
        // Gives an empty string when nothing is stored, the same value PlaylistRepository uses for
        // no selection.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED_PLAYLIST, "") ?: ""
    }

    // Limpiar selección
    fun clearSelectedPlaylistId(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SELECTED_PLAYLIST)
            .apply()
    }
}

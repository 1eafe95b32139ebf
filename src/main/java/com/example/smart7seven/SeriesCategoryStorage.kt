/*
 * Persists a series category list per playlist as Gson JSON in the private SMART7SEVEN
 * SharedPreferences file, under a key made of a fixed prefix plus the playlist id. Saving replaces
 * that playlist's list. Loading returns an empty list when nothing is stored or parsing fails.
 * Deleting removes only that playlist's key.
 */
package com.example.smart7seven

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object SeriesCategoryStorage {

    private const val PREFS_NAME = "SMART7SEVEN"
    private const val KEY_PREFIX = "series_categories_playlist_"

    private val gson = Gson()

    fun saveCategories(context: Context, playlistId: String, categories: List<SeriesCategory>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(categories)

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // write failures are not reported to the caller.
        prefs.edit()
            .putString(playlistKey(playlistId), json)
            .apply()
    }

    fun loadCategories(context: Context, playlistId: String): List<SeriesCategory> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(playlistKey(playlistId), null)

        if (json == null) return emptyList()

        return try {
            // The TypeToken carries the generic list type that erasure would otherwise lose.
            // Stored JSON null parses to null, which also becomes an empty list.
            gson.fromJson<List<SeriesCategory>>(json, object : TypeToken<List<SeriesCategory>>() {}.type)
                ?: emptyList()
        } catch (e: Exception) {
            Log.e("SERIES_CATEGORY_STORAGE", "Error cargando categorías", e)
            emptyList()
        }
    }

    fun deleteCategories(context: Context, playlistId: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        prefs.edit()
            .remove(playlistKey(playlistId))
            .apply()
    }

    private fun playlistKey(playlistId: String): String {
        return KEY_PREFIX + playlistId
    }
}

/*
 * Stores each playlist's movie categories as a JSON string in private shared preferences, one key
 * per playlist. Saving overwrites that key, loading parses it back with Gson, and deleting removes
 * it. Each call touches only the key of the playlist it is given.
 */
package com.example.smart7seven

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object MovieCategoryStorage {

    private const val PREFS_NAME = "SMART7SEVEN"
    private const val KEY_PREFIX = "movie_categories_playlist_"

    private val gson = Gson()

    fun saveCategories(
        context: Context,
        playlistId: String,
        categories: List<MovieCategory>
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(
                playlistKey(playlistId),
                gson.toJson(categories)
            )
            .apply()
    }

    fun loadCategories(
        context: Context,
        playlistId: String
    ): MutableList<MovieCategory> {

        // A playlist that was never saved, or was deleted, has no key and loads as an empty list.
        val json = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(playlistKey(playlistId), null)
            ?: return mutableListOf()

        return try {

            // The TypeToken keeps the generic element type that Gson needs to build MovieCategory
            // objects rather than plain maps.
            val type = object : TypeToken<MutableList<MovieCategory>>() {}.type
            gson.fromJson(json, type) ?: mutableListOf()

        } catch (e: Exception) {

            Log.e(
                "MOVIE_CATEGORY_STORAGE",
                "Error cargando categorías",
                e
            )
            mutableListOf()
        }
    }

    fun deleteCategories(
        context: Context,
        playlistId: String
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(playlistKey(playlistId))
            .apply()
    }

    /**
     * For example, playlist "p1" is stored under "movie_categories_playlist_p1".
     */
    private fun playlistKey(playlistId: String): String {
        return KEY_PREFIX + playlistId
    }
}

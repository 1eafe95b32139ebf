/*
 * Saves and loads a set of string favorites in its own preferences file, separate from
 * FavoriteSeriesStorage. Each save replaces the whole stored set.
 */
package com.example.smart7seven

import android.content.Context

object FavoriteStorage {

    private const val PREFS_NAME = "favorite_storage"
    private const val KEY_FAVORITES = "favorites"

    fun saveFavorites(
        context: Context,
        favorites: Set<String>
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        prefs.edit()
            .putStringSet(KEY_FAVORITES, favorites)
            .apply()
    }

    fun loadFavorites(context: Context): MutableSet<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val saved = prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()

        // Copying into a new mutable set lets callers change the result without editing the set
        // returned by preferences.
        return saved.toMutableSet()
    }
}

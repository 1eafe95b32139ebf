/*
 * Persists favorite movie ids as a string set in private SharedPreferences. load returns a fresh
 * mutable list, which is empty when nothing has been saved.
 */
package com.example.smart7seven

import android.content.Context

object FavoriteMovieStorage {
    private const val PREFS = "favorite_movies"
    private const val KEY = "movies"

    fun save(context: Context, list: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY, list.toSet())
            .apply()
    }

    fun load(context: Context): MutableList<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val saved = prefs.getStringSet(KEY, emptySet()) ?: emptySet()

        return saved.toMutableList()
    }
}

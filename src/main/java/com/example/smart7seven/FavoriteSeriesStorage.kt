/*
 * Persists FavoriteSeriesRepository.favorites to shared preferences as a string set and reads it
 * back as integers.
 */
package com.example.smart7seven

import android.content.Context

object FavoriteSeriesStorage {

    private const val PREFS = "favorite_series"
    private const val KEY = "favorites"

    /**
     * Writes a snapshot of the repository at call time, and apply stores it asynchronously.
     */
    fun save(context: Context) {

        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(
                KEY,
                FavoriteSeriesRepository.favorites.map {
                    it.toString()
                }.toSet()
            )
            .apply()
    }

    fun load(context: Context): MutableSet<Int> {

        return context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet())
            ?.map {
                // toInt throws on any stored entry that is not an integer string. Entries written
                // by save always parse back.
                it.toInt()
            }
            ?.toMutableSet()
            ?: mutableSetOf()
    }
}

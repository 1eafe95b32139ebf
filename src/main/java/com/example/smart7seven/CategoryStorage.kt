/*
 * Persists each playlist's categories as a Gson JSON string in private SharedPreferences, with one
 * key per playlist id. Saving, loading and deleting with the same id therefore address the same
 * entry.
 */
package com.example.smart7seven

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CategoryStorage {

    private const val PREFS_NAME = "SMART7SEVEN"

    private fun keyCategories(playlistId: String): String {
        return "categories_$playlistId"
    }

    fun saveCategories(
        context: Context,
        playlistId: String,
        categories: List<Category>
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val json = Gson().toJson(categories)

        // apply() writes to disk asynchronously, while the in-memory preferences update at once.
        prefs.edit()
            .putString(keyCategories(playlistId), json)
            .apply()
    }

    fun loadCategories(
        context: Context,
        playlistId: String
    ): MutableList<Category> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val json = prefs.getString(keyCategories(playlistId), null)

        // A playlist with nothing saved yields a fresh empty list rather than null.
        if (json == null) {
            return mutableListOf()
        }

        // The TypeToken keeps the generic element type, so Gson builds Category objects instead of
        // maps.
        val type = object : TypeToken<MutableList<Category>>() {}.type

        return Gson().fromJson(json, type)
    }

    fun deleteCategories(
        context: Context,
        playlistId: String
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        prefs.edit()
            .remove(keyCategories(playlistId))
            .apply()
    }
}

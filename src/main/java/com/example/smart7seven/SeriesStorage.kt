/*
 * Saves each playlist's Series list as a JSON file in the app's private files directory, using
 * Gson to write and read it. Loading reads the file first. If there is no file, or it cannot be
 * read, loading falls back to an older SharedPreferences entry and rewrites a non-empty list to
 * the file. A successful save removes that older entry. Checks and deletion look at both places,
 * so a playlist counts as stored while either copy remains.
 */
package com.example.smart7seven

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import kotlin.text.Regex

object SeriesStorage {

    private const val PREFS_NAME = "SMART7SEVEN"
    private const val KEY_SERIES_PREFIX = "series_playlist_"

    private val gson = Gson()

    private fun seriesFile(context: Context, playlistId: String): File {
        // Characters other than letters, digits, dot, underscore and hyphen become "_", so "my
        // list/1" maps to "series_my_list_1.json". Different ids can therefore share one file.
        val safeId = playlistId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(context.filesDir, "series_${safeId}.json")
    }

    @Throws(IOException::class)
    fun saveSeries(context: Context, playlistId: String, series: List<Series>) {
        val file = seriesFile(context, playlistId)
        try {
            // Passing false truncates the file, so it holds only the latest list.
            BufferedWriter(FileWriter(file, false)).use { writer ->
                gson.toJson(series, writer)
            }

            // Ya guardadas en archivo: se elimina la copia antigua de SharedPreferences.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(playlistKey(playlistId))
                .apply()

            Log.d("SERIES_STORAGE", "Guardadas ${series.size} series en ${file.name}")
        } catch (e: Exception) {
            Log.e("SERIES_STORAGE", "Error guardando series", e)
            // The error is rethrown after logging. The SharedPreferences entry stays, because it
            // is removed only after the write succeeds.
            throw e
        }
    }

    fun loadSeries(context: Context, playlistId: String): List<Series> {
        val file = seriesFile(context, playlistId)

        if (file.exists()) {
            try {
                BufferedReader(FileReader(file)).use { reader ->
                    val type = object : TypeToken<List<Series>>() {}.type
                    // A file holding JSON null gives an empty list. A read or parse error instead
                    // falls through to the SharedPreferences path.
                    return gson.fromJson<List<Series>>(reader, type) ?: arrayListOf()
                }
            } catch (e: Exception) {
                Log.e("SERIES_STORAGE", "Error cargando archivo de series", e)
            }
        }

        // Compatibilidad con la versión anterior.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(playlistKey(playlistId), null) ?: return arrayListOf()

        val oldSeries = try {
            val type = object : TypeToken<List<Series>>() {}.type
            gson.fromJson<List<Series>>(json, type) ?: arrayListOf()
        } catch (e: Exception) {
            Log.e("SERIES_STORAGE", "Error cargando series antiguas", e)
            arrayListOf()
        }

        // Migration is skipped for empty lists and its errors are ignored. On failure the old
        // entry stays, and the next load retries it.
        if (oldSeries.isNotEmpty()) {
            try {
                saveSeries(context, playlistId, oldSeries)
            } catch (_: Exception) {
            }
        }

        return oldSeries
    }

    fun hasSeries(context: Context, playlistId: String): Boolean {
        if (seriesFile(context, playlistId).exists()) return true
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .contains(playlistKey(playlistId))
    }

    fun deleteSeries(context: Context, playlistId: String) {
        try {
            seriesFile(context, playlistId).delete()
        } catch (_: Exception) {
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(playlistKey(playlistId))
            .apply()
    }

    private fun playlistKey(playlistId: String): String {
        return KEY_SERIES_PREFIX + playlistId
    }
}

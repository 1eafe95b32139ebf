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

/**
 * Movie lists live in per-playlist JSON files, with older SharedPreferences entries read as a
 * fallback and moved into those files.
 */
object MovieStorage {

    private const val PREFS_NAME = "SMART7SEVEN"
    private const val KEY_MOVIES = "movies"
    private const val KEY_MOVIES_PREFIX = "movies_playlist_"

    private val gson = Gson()

    /**
     * Devuelve referencia al archivo JSON dentro del almacenamiento interno de la app.
     *
     * Resultado esperado:
     * - Movies quedan en filesDir/movies_<playlistId saneado>.json
     */
    private fun movieFile(context: Context, playlistId: String): File {
        // Any character outside letters, digits, dot, underscore and hyphen becomes "_", so "a/b"
        // and "a b" both map to movies_a_b.json.
        val safePlaylistId = playlistId.replace(Regex("[^A-Za-z0-9._-]"), "_")

        return File(
            context.filesDir,
            "movies_$safePlaylistId.json"
        )
    }

    /**
     * Guarda la lista global en:
     * SharedPreferences -> key "movies"
     */
    fun saveMovies(context: Context, movies: List<Movie>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val moviesJson = gson.toJson(movies)

        prefs.edit()
            .putString(KEY_MOVIES, moviesJson)
            .apply()
    }

    /**
     * Guarda películas de una playlist específica usando archivo JSON real.
     */
    fun saveMovies(context: Context, playlistId: String, movies: List<Movie>) {
        val file = movieFile(context, playlistId)

        try {
            // Passing false overwrites the file instead of appending.
            BufferedWriter(FileWriter(file, false)).use { writer ->
                gson.toJson(movies, writer)
            }

            /*
             * Si había una versión vieja guardada en SharedPreferences,
             * la limpiamos después de guardar correctamente el archivo nuevo.
             */
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(playlistKey(playlistId))
                .apply()

            Log.d("MOVIE_STORAGE", "Guardadas ${movies.size} películas en ${file.name}")

        } catch (e: Exception) {
            Log.e("MOVIE_STORAGE", "Error guardando películas", e)
            // Rethrown so callers can tell the write failed.
            throw e
        }
    }

    /**
     * Carga el key global:
     * SharedPreferences -> "movies"
     */
    fun loadMovies(context: Context): List<Movie> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val moviesJson = prefs.getString(KEY_MOVIES, null)
            ?: return ArrayList<Movie>()

        return parseMovies(moviesJson)
    }

    /**
     * Carga películas por playlist.
     *
     * Orden:
     * 1) Busca archivo JSON real.
     * 2) Si no hay archivo o no se puede leer, busca en SharedPreferences.
     * 3) Si encuentra datos viejos en SharedPreferences, los convierte al nuevo sistema JSON.
     */
    fun loadMovies(context: Context, playlistId: String): List<Movie> {
        val file = movieFile(context, playlistId)

        if (file.exists()) {
            try {
                val type = object : TypeToken<List<Movie>>() {}.type

                return BufferedReader(FileReader(file)).use { reader ->
                    gson.fromJson<List<Movie>>(reader, type) ?: ArrayList<Movie>()
                }
            } catch (e: Exception) {
                // A read or parse failure falls through to the SharedPreferences entry.
                Log.e("MOVIE_STORAGE", "Error cargando archivo de películas", e)
            }
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // The preference key uses the raw playlistId, not the sanitized file name.
        val oldMoviesJson = prefs.getString(playlistKey(playlistId), null)
            ?: return ArrayList<Movie>()

        val oldMovies = parseMovies(oldMoviesJson)

        // An empty list is not moved to a file, so its preference entry stays.
        if (oldMovies.isNotEmpty()) {
            try {
                // On success, saveMovies removes the preference entry, so later loads read the
                // file.
                saveMovies(context, playlistId, oldMovies)
            } catch (_: Exception) {
                /*
                 * Si falla la conversión, igual devolvemos los datos viejos.
                 */
            }
        }

        return oldMovies
    }

    /**
     * Verifica si existe algún listado guardado para una playlist.
     */
    fun hasMovies(context: Context, playlistId: String): Boolean {
        val file = movieFile(context, playlistId)

        // Only existence is checked, so an empty or unreadable file still counts.
        if (file.exists()) {
            return true
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.contains(playlistKey(playlistId))
    }

    /**
     * Borra el listado guardado de una playlist.
     */
    fun deleteMovies(context: Context, playlistId: String) {
        try {
            movieFile(context, playlistId).delete()
        } catch (_: Exception) {
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(playlistKey(playlistId))
            .apply()
    }

    private fun playlistKey(playlistId: String): String {
        return KEY_MOVIES_PREFIX + playlistId
    }

    private fun parseMovies(json: String): List<Movie> {
        return try {
            val type = object : TypeToken<List<Movie>>() {}.type
            // Empty JSON yields null and malformed JSON is caught; both give an empty list.
            gson.fromJson<List<Movie>>(json, type) ?: ArrayList<Movie>()
        } catch (e: Exception) {
            Log.e("MOVIE_STORAGE", "Error cargando películas", e)
            ArrayList<Movie>()
        }
    }
}

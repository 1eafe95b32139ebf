/*
 * A process-wide, in-memory list of favorite movie stream ids.
 */
package com.example.smart7seven

object FavoriteMovieRepository {
    val favorites = mutableListOf<String>()
}

/*
 * Keeps movies per playlist in memory, plus a single active list, movies, that other screens read.
 * Saving or loading a playlist replaces the active list's contents with that playlist's movies.
 * Removing the selected playlist empties the active list.
 */
package com.example.smart7seven

object MovieRepository {

    val movies = mutableListOf<Movie>()

    private val moviesByPlaylist =
        mutableMapOf<String, MutableList<Movie>>()

    fun saveForPlaylist(
        playlistId: String,
        newMovies: List<Movie>
    ) {

        // A copy is stored, so later changes to newMovies or to movies leave the saved playlist
        // unchanged.
        moviesByPlaylist[playlistId] =
            newMovies.toMutableList()

        movies.clear()
        movies.addAll(newMovies)
    }

    fun getForPlaylist(playlistId: String): List<Movie> {
        return moviesByPlaylist[playlistId]?.toList().orEmpty()
    }

    fun loadPlaylist(playlistId: String): Boolean {

        val playlistMovies =
            moviesByPlaylist[playlistId]
                ?: run {
                    // An unknown playlist leaves the active list empty and returns false.
                    movies.clear()
                    return false
                }

        movies.clear()
        movies.addAll(playlistMovies)

        return true
    }

    fun hasPlaylist(playlistId: String): Boolean {
        return moviesByPlaylist.containsKey(playlistId)
    }

    fun removePlaylist(playlistId: String) {

        moviesByPlaylist.remove(playlistId)

        if (
            PlaylistRepository.selectedPlaylistId ==
            playlistId
        ) {
            movies.clear()
        }
    }

    fun clearAll() {
        moviesByPlaylist.clear()
        movies.clear()
    }
}

/*
 * Keeps series lists in memory, keyed by playlist id, alongside one active list exposed as series.
 * saveForPlaylist stores a copy and replaces the active list. loadPlaylist swaps a stored list in,
 * or clears the active list and returns false when none is stored. removePlaylist clears the
 * active list only when the removed playlist is the one PlaylistRepository has selected.
 */
package com.example.smart7seven

object SeriesRepository {

    private val seriesList = mutableListOf<Series>()
    private val seriesByPlaylist = mutableMapOf<String, List<Series>>()

    /**
     * Returns the backing list itself, so edits through it change the active list but not the
     * per-playlist copy.
     */
    val series: MutableList<Series>
        get() = seriesList

    fun saveForPlaylist(playlistId: String, newSeries: List<Series>) {
        seriesByPlaylist[playlistId] = newSeries.toMutableList()
        seriesList.clear()
        seriesList.addAll(newSeries)
    }

    fun getForPlaylist(playlistId: String): List<Series> {
        // Returns a copy, so callers cannot change the stored list through it.
        return seriesByPlaylist[playlistId]?.toList() ?: emptyList()
    }

    fun loadPlaylist(playlistId: String): Boolean {
        val storedSeries = seriesByPlaylist[playlistId]

        if (storedSeries == null) {
            seriesList.clear()
            return false
        }

        seriesList.clear()
        seriesList.addAll(storedSeries)

        return true
    }

    fun hasPlaylist(playlistId: String): Boolean {
        return seriesByPlaylist.containsKey(playlistId)
    }

    fun removePlaylist(playlistId: String) {
        seriesByPlaylist.remove(playlistId)

        if (PlaylistRepository.selectedPlaylistId == playlistId) {
            seriesList.clear()
        }
    }

    fun clearAll() {
        seriesByPlaylist.clear()
        seriesList.clear()
    }
}

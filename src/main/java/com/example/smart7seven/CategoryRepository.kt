/*
 * Keeps category lists per playlist in memory and mirrors one of them into the public categories
 * list. Saving or loading a playlist replaces that list and resets currentCategoryId to empty.
 */
package com.example.smart7seven

object CategoryRepository {
    val categories = mutableListOf<Category>()
    private val categoriesByPlaylist = mutableMapOf<String, List<Category>>()

    var currentCategoryId: String = ""

    fun saveForPlaylist(playlistId: String, newCategories: List<Category>) {
        // Stores a copy, so later changes to the caller's list do not alter the cached entry.
        categoriesByPlaylist[playlistId] = newCategories.toMutableList()
        categories.clear()
        categories.addAll(newCategories)
        currentCategoryId = ""
    }

    fun getForPlaylist(playlistId: String): List<Category> {
        return categoriesByPlaylist[playlistId]?.toList().orEmpty()
    }

    fun loadPlaylist(playlistId: String): Boolean {
        val playlistCategories = categoriesByPlaylist[playlistId]

        // An unknown playlist still empties the active list, so it never keeps another playlist's
        // categories.
        if (playlistCategories == null) {
            categories.clear()
            currentCategoryId = ""
            return false
        }

        categories.clear()
        categories.addAll(playlistCategories)
        currentCategoryId = ""
        return true
    }

    fun hasPlaylist(playlistId: String): Boolean {
        return categoriesByPlaylist.containsKey(playlistId)
    }

    fun removePlaylist(playlistId: String) {
        categoriesByPlaylist.remove(playlistId)

        // The active list is cleared only when the removed playlist is the one PlaylistRepository
        // marks as selected.
        if (PlaylistRepository.selectedPlaylistId == playlistId) {
            categories.clear()
            currentCategoryId = ""
        }
    }

    fun clearAll() {
        categoriesByPlaylist.clear()
        categories.clear()
        currentCategoryId = ""
    }
}

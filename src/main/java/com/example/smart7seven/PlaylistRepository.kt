package com.example.smart7seven

/**
 * In-memory state only: nothing here writes to storage, so callers must persist changes
 * themselves.
 */
object PlaylistRepository {

    // ⭐ Estado en memoria
    val playlists = mutableListOf<Playlist>()

    // ⭐ Playlist seleccionada (id)
    var selectedPlaylistId: String = ""

    /**
     * Selecciona una playlist por su ID.
     * Devuelve true si existía, false si no.
     */
    fun selectPlaylist(playlistId: String): Boolean {
        val exists = playlists.any { it.id == playlistId }

        // An unknown ID leaves the current selection unchanged.
        if (!exists) return false

        selectedPlaylistId = playlistId
        return true
    }

    /**
     * Devuelve la playlist seleccionada o null si no hay ninguna.
     */
    fun getSelectedPlaylist(): Playlist? {
        // An empty string means nothing is selected.
        if (selectedPlaylistId.isBlank()) return null
        return playlists.find { it.id == selectedPlaylistId }
    }

    /**
     * Busca una playlist por ID.
     */
    fun getPlaylist(playlistId: String): Playlist? {
        return playlists.find { it.id == playlistId }
    }

    /**
     * Borra una playlist por ID y actualiza la seleccionada si era esa.
     */
    fun removePlaylist(playlistId: String) {
        playlists.removeAll { it.id == playlistId }

        // Si era la seleccionada, seleccionamos otra (o limpiamos)
        if (selectedPlaylistId == playlistId) {
            // Falls back to the first remaining playlist, or stays empty when none are left.
            selectedPlaylistId = ""
            if (playlists.isNotEmpty()) {
                selectedPlaylistId = playlists.first().id
            }
        }
    }

    /**
     * Limpia todo del repositorio en memoria.
     */
    fun clearAll() {
        playlists.clear()
        selectedPlaylistId = ""
    }
}

/*
 * Holds channel lists per playlist id in memory, along with one active list and the current
 * channel and category selections. Saving or loading a playlist copies its channels into the
 * active list and clears the current channel and category. The channels property hands out the
 * active list itself, not a copy. Removing a playlist clears the active state only when it is the
 * one PlaylistRepository has selected.
 */
package com.example.smart7seven

object ChannelRepository {

    private val channelList = mutableListOf<Channel>()

    private val channelsByPlaylist = mutableMapOf<String, MutableList<Channel>>()

    var currentChannel: Channel? = null

    var currentCategoryChannels: List<Channel> = emptyList()

    /**
     * Callers get the same list this object clears and refills, so its contents change whenever
     * another playlist is saved or loaded.
     */
    val channels: MutableList<Channel>
        get() = channelList

    fun saveForPlaylist(
        playlistId: String,
        newChannels: List<Channel>
    ) {
        channelsByPlaylist[playlistId] = newChannels.toMutableList()
        channelList.clear()
        channelList.addAll(newChannels)
        currentChannel = null
        currentCategoryChannels = emptyList()
    }

    fun getForPlaylist(playlistId: String): List<Channel> {
        // Returns a copy, or an empty list for an unknown playlist id.
        return channelsByPlaylist[playlistId]?.toList()
            ?: emptyList()
    }

    /**
     * Returns false for an unknown id and leaves the active list empty in that case.
     */
    fun loadPlaylist(playlistId: String): Boolean {
        val playlistChannels = channelsByPlaylist[playlistId]

        if (playlistChannels == null) {
            channelList.clear()
            currentChannel = null
            currentCategoryChannels = emptyList()
            return false
        }

        channelList.clear()
        channelList.addAll(playlistChannels)
        currentChannel = null
        currentCategoryChannels = emptyList()

        return true
    }

    fun hasPlaylist(playlistId: String): Boolean {
        return channelsByPlaylist.containsKey(playlistId)
    }

    fun removePlaylist(playlistId: String) {
        channelsByPlaylist.remove(playlistId)

        if (PlaylistRepository.selectedPlaylistId == playlistId) {
            channelList.clear()
            currentChannel = null
            currentCategoryChannels = emptyList()
        }
    }

    fun clearAll() {
        channelsByPlaylist.clear()
        channelList.clear()
        currentChannel = null
        currentCategoryChannels = emptyList()
    }
}

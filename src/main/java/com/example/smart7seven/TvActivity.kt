/*
 * Opens the favorites category of the currently selected playlist and finishes immediately, so
 * Back skips this screen. With a blank playlist id it only finishes.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class TvActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val playlistId = PlaylistRepository.selectedPlaylistId

        if (playlistId.isBlank()) {
            finish()
            return
        }

        val intent = Intent(this, CategoryChannelsActivity::class.java)
        intent.putExtra("playlist_id", playlistId)
        intent.putExtra("category_id", "favorites")
        intent.putExtra("category_name", "⭐ FAVORITOS")

        startActivity(intent)
        finish()
    }
}

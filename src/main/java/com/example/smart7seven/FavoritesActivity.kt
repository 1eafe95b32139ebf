/*
 * Lists the loaded playlist's favourite channels and focuses the first row for D-pad use. Both
 * repositories are read once in onCreate, so a favourite changed later shows only when the screen
 * is created again.
 */
package com.example.smart7seven

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FavoritesActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_favorites)

        val recycler =
            findViewById<RecyclerView>(R.id.recyclerFavorites)

        recycler.layoutManager =
            LinearLayoutManager(this)

        // The selected playlist's channels whose stream id is a favourite, in playlist order.
        val favorites = ChannelRepository.channels
            .filter { FavoriteRepository.favorites.contains(it.streamId) }

        // This screen has no preview player, so rows act as on TV: a click opens the player at
        // once and the preview request does nothing.
        recycler.adapter =
            ChannelAdapter(favorites, true, { _, _ -> })

        // Posted so that the first row's holder exists after layout. With no favourites there is
        // no holder, and nothing takes focus.
        recycler.post {
            recycler.findViewHolderForAdapterPosition(0)
                ?.itemView
                ?.requestFocus()
        }
    }
}

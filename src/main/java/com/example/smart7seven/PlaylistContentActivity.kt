/*
 * Works as a screen with no layout that turns a playlist id into loaded content and passes control
 * on. It rejects a missing or blank playlist_id, reloads the shared playlist list from storage,
 * selects and saves the id, then fills the channel and category repositories for that playlist,
 * plus movies and series for Xtream. It then starts TvActivity for M3U or MainActivity for Xtream.
 * Every path ends in finish(), so this activity does not stay on the back stack.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class PlaylistContentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val playlistId = intent.getStringExtra("playlist_id")

        if (playlistId.isNullOrBlank()) {
            finish()
            return
        }

        // Reloaded so that a playlist saved by another screen can still be found by its id.
        PlaylistRepository.playlists.clear()
        PlaylistRepository.playlists.addAll(PlaylistStorage.loadPlaylists(this))

        val selected = PlaylistRepository.selectPlaylist(playlistId)

        if (!selected) {
            finish()
            return
        }

        PlaylistStorage.saveSelectedPlaylistId(this, playlistId)

        val playlist = PlaylistRepository.getPlaylist(playlistId)

        if (playlist == null) {
            finish()
            return
        }

        // The type is uppercased first, so a stored "m3u" or "Xtream" still matches; any other
        // type just finishes.
        when (playlist.type.uppercase()) {
            "M3U" -> {
  // CANALES
  val savedChannels =
      ChannelStorage.loadChannels(
          this,
          playlist.id
      )

  // Data already held in memory for this playlist wins: the stored channels are copied into the
  // repository only when loading leaves it empty and storage has entries, and then the playlist is
  // loaded again.
  ChannelRepository.loadPlaylist(
      playlist.id
  )

  if (
      ChannelRepository.channels.isEmpty() &&
      savedChannels.isNotEmpty()
  ) {
      ChannelRepository.saveForPlaylist(
          playlist.id,
          savedChannels
      )

      ChannelRepository.loadPlaylist(
          playlist.id
      )
  }

  // CATEGORIAS
  val savedCategories =
      CategoryStorage.loadCategories(
          this,
          playlist.id
      )

  // Same fallback as for channels: the stored categories are used only when the repository has
  // none for this playlist.
  CategoryRepository.loadPlaylist(
      playlist.id
  )

  if (
      CategoryRepository.categories.isEmpty() &&
      savedCategories.isNotEmpty()
  ) {
      CategoryRepository.saveForPlaylist(
          playlist.id,
          savedCategories
      )

      CategoryRepository.loadPlaylist(
          playlist.id
      )
  }

  val intent = Intent(
      this,
      TvActivity::class.java
  )

  intent.putExtra(
      "playlist_id",
      playlist.id
  )

  startActivity(intent)
}

            "XTREAM" -> {
                // Unlike the M3U branch, stored data always overwrites the repository for Xtream,
                // even when storage returns an empty list, and this holds for channels,
                // categories, movies and series alike.
                val savedChannels =
                    ChannelStorage.loadChannels(
                        this,
                        playlist.id
                    )

                ChannelRepository.saveForPlaylist(
                    playlist.id,
                    savedChannels
                )

                ChannelRepository.loadPlaylist(
                    playlist.id
                )

                val savedCategories =
                    CategoryStorage.loadCategories(
                        this,
                        playlist.id
                    )

                CategoryRepository.saveForPlaylist(
                    playlist.id,
                    savedCategories
                )

                CategoryRepository.loadPlaylist(
                    playlist.id
                )

                val savedMovies =
                    MovieStorage.loadMovies(
                        this,
                        playlist.id
                    )

                MovieRepository.saveForPlaylist(
                    playlist.id,
                    savedMovies
                )

                MovieRepository.loadPlaylist(
                    playlist.id
                )

                val savedSeries =
                    SeriesStorage.loadSeries(
                        this,
                        playlist.id
                    )

                SeriesRepository.saveForPlaylist(
                    playlist.id,
                    savedSeries
                )

                SeriesRepository.loadPlaylist(
                    playlist.id
                )

                // Logs the counts read from storage for this switch.
                Log.d(
  "PLAYLIST_SWITCH",
  "ID=${playlist.id} " +
  "nombre=${playlist.name} " +
  "canales=${savedChannels.size} " +
  "peliculas=${savedMovies.size} " +
  "series=${savedSeries.size}"
)
                val intent = Intent(
                    this,
                    MainActivity::class.java
                )

                intent.putExtra(
                    "playlist_id",
                    playlist.id
                )

                startActivity(intent)
            }

            else -> {
                finish()
                return
            }
        }

        // Reached after either handoff; finishing removes this pass-through screen, so Back from
        // the next screen skips it.
        finish()
    }
}

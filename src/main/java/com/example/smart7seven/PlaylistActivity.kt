/*
 * Lists the stored playlists and opens one on tap or on a remote-control confirm key. Both
 * onCreate and onResume replace the contents of the shared PlaylistRepository.playlists with what
 * PlaylistStorage returns, so playlists added or edited in the M3U and Xtream screens show up when
 * this screen returns. Opening a row goes through openPlaylist, which selects the playlist,
 * persists the list and the selected id, and starts PlaylistContentActivity with the id. The inner
 * adapter reads the shared list directly and builds a D-pad focus chain of row, edit button and
 * delete button; delete changes the shared list and saves it at once.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PlaylistActivity : AppCompatActivity() {

    private lateinit var listPlaylists: ListView
    /**
     * Null until the first onResume builds it; the safe call in openPlaylist just skips the redraw
     * before then.
     */
    private var playlistAdapter: PlaylistNeonAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_playlist)

        // The shared list is cleared first, so the stored playlists replace what is already in
        // memory instead of being appended to it.
        PlaylistRepository.playlists.clear()
        PlaylistRepository.playlists.addAll(PlaylistStorage.loadPlaylists(this))

        val btnM3uFile = findViewById<View>(R.id.btnM3uFile)
        val btnXtream = findViewById<View>(R.id.btnXtream)

        btnM3uFile.setOnClickListener {
            startActivity(Intent(this, M3uActivity::class.java))
        }

        btnXtream.setOnClickListener {
            startActivity(Intent(this, XtreamLoginActivity::class.java))
        }

        listPlaylists = findViewById(R.id.listPlaylists)

        listPlaylists.setOnItemClickListener { _, _, position, _ ->
            openPlaylist(position)
        }

        // Handles confirm keys on the list itself, using the row highlighted by the D-pad; only
        // the first ACTION_DOWN counts, so holding the key does not open the playlist over and
        // over.
        listPlaylists.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        val selectedPosition = listPlaylists.selectedItemPosition
                        // With no highlighted row the event is left unconsumed, so default key
                        // handling still runs.
                        if (selectedPosition != ListView.INVALID_POSITION) {
                            openPlaylist(selectedPosition)
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }

    /**
     * Guards against positions outside the shared list, e.g. position 3 when only 3 playlists
     * remain (valid 0..2); when selectPlaylist reports false, nothing is saved and no screen
     * opens.
     */
    private fun openPlaylist(position: Int) {
        if (position < 0 || position >= PlaylistRepository.playlists.size) {
            return
        }

        val playlist = PlaylistRepository.playlists[position]
        val selected = PlaylistRepository.selectPlaylist(playlist.id)

        if (!selected) {
            return
        }

        // Both the list and the selected id are written before navigating, because
        // PlaylistContentActivity reloads the playlists from storage.
        PlaylistStorage.savePlaylists(this, PlaylistRepository.playlists)
        PlaylistStorage.saveSelectedPlaylistId(this, playlist.id)

        playlistAdapter?.notifyDataSetChanged()

        val intent = Intent(this, PlaylistContentActivity::class.java)
        intent.putExtra("playlist_id", playlist.id)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        // Reloaded on every return to this screen, so changes made in other activities appear
        // here.
        PlaylistRepository.playlists.clear()
        PlaylistRepository.playlists.addAll(PlaylistStorage.loadPlaylists(this))

        val savedSelectedId = PlaylistStorage.loadSelectedPlaylistId(this)

        // Keeps the saved selection only if it still names a playlist in the reloaded list; a
        // blank or vanished id becomes empty, so no row shows the active marker.
        PlaylistRepository.selectedPlaylistId =
            if (
                savedSelectedId.isNotBlank() &&
                PlaylistRepository.playlists.any { it.id == savedSelectedId }
            ) {
                savedSelectedId
            } else {
                ""
            }

        // A fresh adapter is attached on each resume, which also makes every row rebind against
        // the reloaded list.
        playlistAdapter = PlaylistNeonAdapter()
        listPlaylists.adapter = playlistAdapter
    }

    /**
     * Reads the repository list itself rather than a copy, so changes to
     * PlaylistRepository.playlists appear after notifyDataSetChanged; item ids are just positions.
     */
    private inner class PlaylistNeonAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return PlaylistRepository.playlists.size
        }

        override fun getItem(position: Int): Any {
            return PlaylistRepository.playlists[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled row views are reused, so every listener below is set again on each bind,
            // replacing listeners that held an older position.
            val view = convertView ?: LayoutInflater.from(this@PlaylistActivity).inflate(
                R.layout.item_playlist_neon,
                parent,
                false
            )

            val playlist = PlaylistRepository.playlists[position]

            val txtPlaylistIcon = view.findViewById<TextView>(R.id.txtPlaylistIcon)
            val txtPlaylistName = view.findViewById<TextView>(R.id.txtPlaylistName)
            val txtPlaylistType = view.findViewById<TextView>(R.id.txtPlaylistType)
            val txtPlaylistActive = view.findViewById<TextView>(R.id.txtPlaylistActive)
            val btnEditPlaylist = view.findViewById<ImageButton>(R.id.btnEditPlaylist)
            val btnDeletePlaylist = view.findViewById<ImageButton>(R.id.btnDeletePlaylist)

            // The row and both buttons are made focusable so a TV remote can reach them; within a
            // row, DPAD_RIGHT moves from row to edit to delete and DPAD_LEFT moves back.
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.isClickable = true

            btnEditPlaylist.isFocusable = true
            btnEditPlaylist.isFocusableInTouchMode = true
            btnEditPlaylist.isClickable = true

            btnDeletePlaylist.isFocusable = true
            btnDeletePlaylist.isFocusableInTouchMode = true
            btnDeletePlaylist.isClickable = true

            view.setOnKeyListener { _, keyCode, event ->
                if (
                    event.action == KeyEvent.ACTION_DOWN &&
                    event.repeatCount == 0 &&
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                ) {
                    btnEditPlaylist.requestFocus()
                    true
                } else {
                    false
                }
            }

            btnEditPlaylist.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) {
                    return@setOnKeyListener false
                }

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        view.requestFocus()
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        btnDeletePlaylist.requestFocus()
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        btnEditPlaylist.performClick()
                        true
                    }

                    else -> false
                }
            }

            // There is no DPAD_RIGHT case here: delete ends the chain, so that key falls through
            // to the default focus search.
            btnDeletePlaylist.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) {
                    return@setOnKeyListener false
                }

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        btnEditPlaylist.requestFocus()
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        btnDeletePlaylist.performClick()
                        true
                    }

                    else -> false
                }
            }

            // The type match ignores case; any type other than XTREAM, including an empty one,
            // gets the file icon and is labelled as an M3U list.
            txtPlaylistIcon.text = if (
                playlist.type.equals("XTREAM", ignoreCase = true)
            ) {
                "🔑"
            } else {
                "📄"
            }

            txtPlaylistName.text = playlist.name
            txtPlaylistType.text = when {
                playlist.type.equals("XTREAM", ignoreCase = true) -> {
                    "Xtream Codes"
                }

                else -> {
                    "Lista M3U"
                }
            }

            // Marks only the row whose id equals the repository's selected id; after onResume
            // clears an unknown id, no row is marked.
            txtPlaylistActive.visibility =
                if (playlist.id == PlaylistRepository.selectedPlaylistId) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            view.setOnClickListener {
                openPlaylist(position)
            }

            // Edit always opens XtreamLoginActivity and passes the playlist id as
            // edit_playlist_id, whatever the playlist type.
            btnEditPlaylist.setOnClickListener {
                val intent = Intent(this@PlaylistActivity, XtreamLoginActivity::class.java)
                intent.putExtra("edit_playlist_id", playlist.id)
                startActivity(intent)
            }

            // Removes the entry at the position captured when the row was bound, saves the
            // shortened list at once, then rebinds so later rows get their new positions;
            // selectedPlaylistId is not changed here.
            btnDeletePlaylist.setOnClickListener {
                PlaylistRepository.playlists.removeAt(position)
                PlaylistStorage.savePlaylists(this@PlaylistActivity, PlaylistRepository.playlists)
                notifyDataSetChanged()
            }

            return view
        }
    }
}

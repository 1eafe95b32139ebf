/*
 * Screen for managing saved playlists. Adding and editing both open XtreamLoginActivity, and
 * editing also passes the chosen playlist's id as an extra. Deleting lets the user pick a playlist
 * and confirm, then removes it from PlaylistRepository and saves the remaining list with
 * PlaylistStorage. Edit and delete each copy the repository list first and build their dialog from
 * that copy. After a delete, the in-memory channel, category and movie repositories are emptied,
 * and when no playlist is left the app returns to the login screen.
 */
package com.example.smart7seven

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

class PlaylistSettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_settings)

        val btnAddPlaylist = findViewById<Button>(R.id.btnAddPlaylist)
        val btnRefreshPlaylist = findViewById<Button>(R.id.btnRefreshPlaylist)
        val btnEditPlaylist = findViewById<Button>(R.id.btnEditPlaylist)
        val btnDeletePlaylist = findViewById<Button>(R.id.btnDeletePlaylist)

        FocusUtils.apply(btnAddPlaylist)
        FocusUtils.apply(btnRefreshPlaylist)
        FocusUtils.apply(btnEditPlaylist)
        FocusUtils.apply(btnDeletePlaylist)

        // ✅ Añadir playlist
        btnAddPlaylist.setOnClickListener {
            // Started without the edit_playlist_id extra that the edit flow adds.
            startActivity(Intent(this, XtreamLoginActivity::class.java))
        }

        // ✅ Refrescar playlist (por ahora solo aviso)
        btnRefreshPlaylist.setOnClickListener {
            Toast.makeText(this, "Próximamente", Toast.LENGTH_SHORT).show()
        }

        // ✅ Editar playlist (elige cuál editar)
        btnEditPlaylist.setOnClickListener {
            // The dialog reports a position, which, that indexes this copy. For example, with
            // three playlists, tapping the second row gives which = 1 and playlistsSnapshot[1],
            // even if the repository list changes while the dialog is open.
            val playlistsSnapshot = PlaylistRepository.playlists.toList()

            if (playlistsSnapshot.isEmpty()) {
                Toast.makeText(this, "No hay playlists para editar", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Rows follow repository order, one per playlist, so two playlists with the same name
            // appear as separate rows told apart only by position.
            val names = playlistsSnapshot.map { it.name }.toTypedArray()

            AlertDialog.Builder(this)
                .setTitle("Selecciona la playlist que quieres editar")
                .setItems(names) { _, which ->
                    val playlistToEdit = playlistsSnapshot[which]

                    val intent = Intent(this, XtreamLoginActivity::class.java)
                    intent.putExtra("edit_playlist_id", playlistToEdit.id)
                    startActivity(intent)
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        // ✅ Borrar playlist (SEGURO con snapshot + diálogo)
        btnDeletePlaylist.setOnClickListener {

            // Copia segura para que no cambie mientras el usuario elige
            val playlistsSnapshot = PlaylistRepository.playlists.toList()

            if (playlistsSnapshot.isEmpty()) {
                Toast.makeText(this, "No hay playlists para borrar", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val names = playlistsSnapshot.map { it.name }.toTypedArray()

            AlertDialog.Builder(this)
                .setTitle("Selecciona la playlist que quieres borrar")
                .setItems(names) { _, which ->

                    val playlistToDelete = playlistsSnapshot[which]

                    // Confirmación final
                    AlertDialog.Builder(this)
                        .setTitle("Confirmar borrado")
                        .setMessage("¿Quieres borrar la playlist \"${playlistToDelete.name}\"?")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Borrar") { _, _ ->

                            PlaylistRepository.removePlaylist(playlistToDelete.id)
                            // Saves the list as it stands after removal. If the deleted playlist
                            // was the selected one, removePlaylist has already moved the selection
                            // to the first remaining playlist or cleared it.
                            PlaylistStorage.savePlaylists(this, PlaylistRepository.playlists)

                            // Limpiar repositorios en memoria
                            ChannelRepository.channels.clear()
                            // Channel, category and movie data held in memory is dropped whichever
                            // playlist was deleted.
                            CategoryRepository.categories.clear()
                            MovieRepository.movies.clear()
                            MovieCategoryRepository.categories.clear()

                            Toast.makeText(this, "Playlist eliminada: ${playlistToDelete.name}", Toast.LENGTH_SHORT).show()

                            // Runs only when the last playlist is gone. The login screen is
                            // opened, and finishAffinity closes this activity and those below it
                            // in the task, so Back does not lead to a screen with no playlist.
                            if (PlaylistRepository.playlists.isEmpty()) {
                                startActivity(Intent(this, XtreamLoginActivity::class.java))
                                finishAffinity()
                            }
                        }
                        .show()

                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }
}

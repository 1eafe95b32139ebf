/*
 * EPG settings screen. Two switches save booleans to the "settings" preferences file on every
 * toggle and default to on when unset. Two buttons ask EpgRepository to refresh guide data for the
 * selected playlist or to clear its cache. The switches' starting state is set before the
 * listeners are attached, so loading them writes nothing back.
 */
package com.example.smart7seven

import android.os.Bundle
import android.widget.Button
import android.widget.Switch
import android.widget.Toast
import androidx.fragment.app.FragmentActivity

class EpgSettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_epg_settings)

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)

        val switchAutoUpdate =
            findViewById<Switch>(R.id.switchAutoUpdate)

        val switchShowProgramInfo =
            findViewById<Switch>(R.id.switchShowProgramInfo)

        val btnUpdateNow =
            findViewById<Button>(R.id.btnUpdateNow)

        val btnClearCache =
            findViewById<Button>(R.id.btnClearCache)

        // Estado inicial

        switchAutoUpdate.isChecked =
            prefs.getBoolean("epg_auto_update", true)

        // Uses the same default of true as the switch above, so a fresh install shows both
        // switches on.
        switchShowProgramInfo.isChecked =
            prefs.getBoolean("epg_program_info", true)

        // Guardar cambios

        switchAutoUpdate.setOnCheckedChangeListener { _, checked ->

            prefs.edit()
                .putBoolean("epg_auto_update", checked)
                .apply()
        }

        // Each toggle writes at once with apply(); there is no separate save step.
        switchShowProgramInfo.setOnCheckedChangeListener { _, checked ->

            prefs.edit()
                .putBoolean("epg_program_info", checked)
                .apply()
        }

        // Botón actualizar EPG: recarga la EPG de la playlist seleccionada

        btnUpdateNow.setOnClickListener {

            // With no playlist selected, the button does nothing and shows no toast.
            val playlist = PlaylistRepository.getSelectedPlaylist()
                ?: return@setOnClickListener

            // Passes the in-memory ChannelRepository.channels together with the selected
            // playlist's server and credentials.
            EpgRepository.updateAll(
                playlistId = playlist.id,
                channels = ChannelRepository.channels,
                server = playlist.server,
                username = playlist.username,
                password = playlist.password
            )

            // The toast appears right after the call returns and reports no outcome of the update.
            Toast.makeText(
                this,
                "Actualización iniciada",
                Toast.LENGTH_SHORT
            ).show()
        }

        // Botón vaciar caché EPG

        btnClearCache.setOnClickListener {

            // The confirmation toast follows immediately and does not check the result of the
            // call.
            EpgRepository.clearAll()

            Toast.makeText(
                this,
                "Caché EPG eliminada",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

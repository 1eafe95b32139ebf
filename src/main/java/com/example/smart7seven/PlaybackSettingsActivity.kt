/*
 * Shows three switches for playback options and keeps each one in step with a boolean in the
 * private "settings" SharedPreferences. The values are read once in onCreate, and every toggle
 * after that writes straight back.
 */
package com.example.smart7seven

import android.os.Bundle
import android.widget.Switch

import androidx.fragment.app.FragmentActivity

class PlaybackSettingsActivity : FragmentActivity() {
    private lateinit var switchAutoPlay: Switch
    private lateinit var switchPreview: Switch
    private lateinit var switchResume: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback_settings)

        switchAutoPlay = findViewById(R.id.switchAutoPlay)
        switchPreview = findViewById(R.id.switchPreview)
        switchResume = findViewById(R.id.switchResume)

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)

        // These defaults apply only while a key has never been written: autoplay and preview start
        // on, and resume starts off.
        switchAutoPlay.isChecked = prefs.getBoolean("autoplay", true)
        switchPreview.isChecked = prefs.getBoolean("preview", true)
        switchResume.isChecked = prefs.getBoolean("resume", false)

        // The listeners are attached after the initial isChecked values are set, so loading the
        // stored state triggers no write, and apply() saves asynchronously.
        switchAutoPlay.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("autoplay", checked).apply()
        }
        switchPreview.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("preview", checked).apply()
        }
        switchResume.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("resume", checked).apply()
        }
    }
}

/*
 * Lets the user toggle three display preferences, each switch mirroring one boolean in the private
 * "settings" SharedPreferences file. Each switch is loaded from its stored value before its
 * listener is attached, so setting the initial state writes nothing back. Logos and animations
 * default to on and large text to off. Each later toggle is saved immediately with apply(), which
 * commits in memory at once and writes to disk asynchronously.
 */
package com.example.smart7seven

import android.os.Bundle
import android.widget.Switch
import androidx.fragment.app.FragmentActivity

class AppearanceSettingsActivity : FragmentActivity() {

    private lateinit var switchLogos: Switch
    private lateinit var switchAnimations: Switch
    private lateinit var switchLargeText: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appearance_settings)

        switchLogos = findViewById(R.id.switchLogos)
        switchAnimations = findViewById(R.id.switchAnimations)
        switchLargeText = findViewById(R.id.switchLargeText)

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)

        switchLogos.isChecked = prefs.getBoolean("logos", true)
        switchAnimations.isChecked = prefs.getBoolean("animations", true)
        switchLargeText.isChecked = prefs.getBoolean("large_text", false)

        switchLogos.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("logos", isChecked).apply()
        }

        switchAnimations.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("animations", isChecked).apply()
        }

        switchLargeText.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("large_text", isChecked).apply()
        }
    }
}

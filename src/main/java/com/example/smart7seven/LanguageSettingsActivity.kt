/*
 * Lets the user pick one of five interface languages. Each button saves a language code in the
 * private "settings" preferences, applies it through LocaleHelper, shows a confirmation in that
 * language, and restarts MainActivity in a new task so the app is rebuilt with the chosen locale.
 */
package com.example.smart7seven

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

class LanguageSettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_settings)

        // This one preferences instance is captured by every click listener below.
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)

        findViewById<Button>(R.id.btnSpanish).setOnClickListener {
            changeLanguage(prefs, "es", "Idioma cambiado a Español")
        }

        findViewById<Button>(R.id.btnEnglish).setOnClickListener {
            changeLanguage(prefs, "en", "Language changed to English")
        }

        findViewById<Button>(R.id.btnFrench).setOnClickListener {
            changeLanguage(prefs, "fr", "Langue changée en Français")
        }

        findViewById<Button>(R.id.btnPortuguese).setOnClickListener {
            changeLanguage(prefs, "pt", "Idioma alterado para Português")
        }

        findViewById<Button>(R.id.btnItalian).setOnClickListener {
            changeLanguage(prefs, "it", "Lingua cambiata in Italiano")
        }
    }

    /**
     * The code is saved before the restart so it persists. The new-task and clear-task flags drop
     * the whole back stack, and finish() also closes this screen.
     */
    private fun changeLanguage(prefs: android.content.SharedPreferences, language: String, message: String) {
        prefs.edit().putString("language", language).apply()
        LocaleHelper.setLocale(this, language)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}

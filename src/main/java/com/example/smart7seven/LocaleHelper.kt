/*
 * Switches the language used both by the JVM default locale and by the resources of the returned
 * context.
 */
package com.example.smart7seven

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    /**
     * Makes the language the default and returns a context whose resources use it.
     */
    fun setLocale(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)

        val config = Configuration(context.resources.configuration)
        // Copying the current configuration keeps every other setting, so only the locale differs
        // in the returned context.
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}

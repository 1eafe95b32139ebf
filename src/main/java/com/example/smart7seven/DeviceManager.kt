/*
 * Turns a seed into a ten-sign code by mapping the first ten bytes of its SHA-256 digest onto the
 * 32-sign alphabet. Later calls return the stored code without hashing again.
 */
package com.example.smart7seven

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * One short code per device, made on first use and kept in SharedPreferences. The same code is
 * shown on screen, typed on the plans website and sent to the licence server and the panel.
 */
object DeviceManager {

    private const val PREFS = "device"
    private const val KEY_DEVICE_ID = "device_id"

    // 32 signs without 0/O or 1/I, so the code reads easily off a TV screen.
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val LENGTH = 10

    /**
     * The lock makes a second first-time caller wait and then read the code the first caller
     * stored, so a random fallback seed cannot give two different codes.
     */
    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }

        // Built from ANDROID_ID when the device has one, so a reinstall gives the same code.
        val seed = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val hash = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        // Masking turns each signed byte into 0–255, and since 256 is a multiple of 32 every sign
        // is equally likely. For example, byte -56 becomes 200, and 200 % 32 = 8 picks J.
        val deviceId = (0 until LENGTH)
            .map { ALPHABET[(hash[it].toInt() and 0xFF) % ALPHABET.length] }
            .joinToString("")

        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        return deviceId
    }
}

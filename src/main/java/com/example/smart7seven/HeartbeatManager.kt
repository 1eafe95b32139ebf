/*
 * Keeps one repeating main-looper callback that starts a worker thread on each beat to fetch the
 * device code and re-check the licence.
 */
package com.example.smart7seven

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.concurrent.thread

/**
 * Checks the licence again every 15 minutes while the process lives. checkLicense stores each
 * answer, so the saved licence the screens fall back on stays current.
 */
object HeartbeatManager {

    private const val INTERVAL_MS = 15 * 60 * 1000L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The loop that is currently scheduled, kept so that start can cancel it before scheduling a
     * new one.
     */
    private var beat: Runnable? = null

    /**
     * Starting again replaces the loop already running.
     */
    fun start(context: Context) {
        val appContext = context.applicationContext ?: context
        beat?.let { handler.removeCallbacks(it) }

        val runnable = object : Runnable {
            override fun run() {
                // The request runs off the main thread.
                thread {
                    val deviceId = DeviceManager.getDeviceId(appContext)
                    val json = LicenseManager.checkLicense(appContext, deviceId)
                    Log.d("HEARTBEAT", "Licencia status=${json?.optString("status")}")
                }
                // Rescheduled right away rather than after the request, so a slow or failing check
                // does not delay the next beat.
                handler.postDelayed(this, INTERVAL_MS)
            }
        }
        beat = runnable
        // The first check comes a full 15 minutes after start, not at once.
        handler.postDelayed(runnable, INTERVAL_MS)
    }
}

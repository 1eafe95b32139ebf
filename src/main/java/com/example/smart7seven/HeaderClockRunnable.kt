package com.example.smart7seven

import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the current time (HH:mm), date (dd/MM/yyyy) and full weekday name to three header
 * TextViews in the default locale. It then reposts itself on the owner's previewHandler, so it
 * keeps refreshing every 30 seconds.
 */
class HeaderClockRunnable(
    private val txtHeaderClock: TextView,
    private val txtHeaderDate: TextView,
    private val txtHeaderDay: TextView,
    private val owner: CategoryChannelsActivity
) : Runnable {
    override fun run() {
        val currentDate = Date()

        val clockFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        txtHeaderClock.text = clockFormat.format(currentDate)

        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        txtHeaderDate.text = dateFormat.format(currentDate)

        val dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        txtHeaderDay.text = dayFormat.format(currentDate)

        // With a 30 s interval, the HH:mm shown can trail the real minute by up to 30 seconds.
        owner.previewHandler.postDelayed(this, 30_000)
    }
}

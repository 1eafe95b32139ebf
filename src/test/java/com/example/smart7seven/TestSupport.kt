package com.example.smart7seven

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [activity] starts another screen (work done on other threads included). */
fun awaitStarted(activity: Activity, timeoutMs: Long = 15_000): Intent {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).nextStartedActivity?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("${activity.javaClass.simpleName} started no screen")
}

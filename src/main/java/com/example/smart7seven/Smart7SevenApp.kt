/*
 * Starts HeartbeatManager when the process is created and observes the process lifecycle, so the
 * shared player is released whenever every activity of the app has stopped.
 */
package com.example.smart7seven

import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class Smart7SevenApp : Application(), DefaultLifecycleObserver {

    override fun onCreate() {
        super<Application>.onCreate()
        HeartbeatManager.start(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        SharedPlayerManager.release()
        Log.d("APP_LIFECYCLE", "App en segundo plano -> reproductor liberado")
    }
}

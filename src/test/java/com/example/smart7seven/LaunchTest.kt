/*
 * Drives a cold start the way the system does. Robolectric builds the manifest's Application, and
 * SplashActivity runs its timed work on the main looper. The Intent that SplashActivity starts is
 * then used to build the next screen, which must show the device id.
 */
package com.example.smart7seven

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** J1, and the README's start: the app starts as Android starts it and reaches the licence gate's outcome. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun splashRoutesToActivationWhenTheLicenceServerRefuses() {
        stubs.StandIns.start()
        // Confirms that the manifest's Application class was created, not a default Application.
        assertTrue(RuntimeEnvironment.getApplication() is Smart7SevenApp)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Five virtual seconds let the splash's delayed work run; awaitStarted then collects the
        // Intent the splash started.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        val next = awaitStarted(splash)

        assertEquals(ActivationActivity::class.java.name, next.component?.className)
        val activation = Robolectric.buildActivity(ActivationActivity::class.java, next).setup().get()
        val code = activation.findViewById<TextView>(R.id.txtDeviceCode).text.toString()
        println("Screen reached: ActivationActivity, device code $code")
        // The check uses contains rather than equals, so text around the id in the code field does
        // not fail it.
        assertTrue(code.contains(DeviceManager.getDeviceId(activation)))
    }
}

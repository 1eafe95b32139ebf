/*
 * Robolectric tests of process-wide playback and the home dashboard. Each test starts from
 * resetApp and drives activities through their lifecycle with ActivityController. Timed work runs
 * by advancing the main looper's virtual clock with idleFor, so no test waits in real time. The
 * first test checks that SharedPlayerManager gives up its player once the process goes to the
 * background. The second reads the dashboard views, feeds byte counts through ShadowTrafficStats,
 * answers the exit dialog and checks that the clock stops after destroy.
 */
package com.example.smart7seven

import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTrafficStats
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Read through a getter on every use, so each access returns the Application that Robolectric
     * built for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    /** J6: when the app's last screen stops, the process lifecycle observer releases the shared player. */
    @Test
    fun appGoingToBackgroundReleasesTheSharedPlayer() {
        // Android creates the manifest's providers (here the one starting ProcessLifecycleOwner)
        // as the process starts; a Robolectric test does not.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        // setup() takes the screen through create, start and resume, so the process is in the
        // foreground before playback begins.
        val screen = Robolectric.buildActivity(TrialWelcomeActivity::class.java).setup()
        SharedPlayerManager.play(screen.get(), "${stubs.StandIns.XTREAM_URL}/live/demo/demo1234/101.ts")
        // Kept so identity can be compared after the release.
        val player = SharedPlayerManager.getPlayer(app)

        screen.pause().stop()
        // ProcessLifecycleOwner sends its stop 700 ms after the last screen stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // A null URL shows that playback state was cleared, not just paused.
        assertNull(SharedPlayerManager.currentUrl())
        // assertNotSame compares references, so the test fails if the old player object is handed
        // out again.
        assertNotSame(player, SharedPlayerManager.getPlayer(app))
    }

    /** J7: the dashboard shows clock, date, licence badge with the device id and network speed; Back asks to exit. */
    @Test
    fun dashboardShowsClockLicenceBadgeAndSpeedAndBackAsksToExit() {
        stubs.StandIns.start()
        // A zero baseline before the screen exists, so the first speed sample starts counting from
        // 0 bytes.
        ShadowTrafficStats.setTotalRxBytes(0)
        val before = Date()
        val homeController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = homeController.get()
        // The minute may change while the screen is built, so both the time before setup and the
        // time after it are accepted. For example, a start at 10:59:59.9 and a finish at
        // 11:00:00.1 allow either 10:59 or 11:00.
        val times = listOf(before, Date())
        assertTrue(home.findViewById<TextView>(R.id.txtClock).text.toString() in times.map { SimpleDateFormat("HH:mm").format(it) })
        assertTrue(home.findViewById<TextView>(R.id.txtDate).text.toString() in times.map { SimpleDateFormat("dd/MM/yyyy").format(it) })

        // 2.5 MB received over the 2 s sample: 10 Mbps.
        ShadowTrafficStats.setTotalRxBytes(2_500_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Formatted with the default locale, so a locale that uses a decimal comma expects "10,0".
        val speed = String.format(Locale.getDefault(), "VELOCIDAD\n%.1f Mbps", 10.0)
        assertEquals(speed, home.findViewById<TextView>(R.id.txtNetworkSpeed).text.toString())

        val badge = home.findViewById<TextView>(R.id.txtDeviceStatus)
        // The badge shows a checking text until the licence answer arrives, so the test waits for
        // that text to be replaced.
        awaitUi { "COMPROBANDO" !in badge.text }
        assertEquals("DISPOSITIVO INACTIVO\nID DISPOSITIVO: ${DeviceManager.getDeviceId(app)}", badge.text.toString())

        // A full press, down then up, as a remote sends it.
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // single fails if no shown AlertDialog, or more than one, carries the exit question.
        val exit = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .single { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == "¿Deseas salir de SMART7SEVEN?" }
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the positive button before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)

        // Once the screen is gone, its clock stops.
        homeController.pause().stop().destroy()
        // Blanked after destroy, so any tick still scheduled would write the time back during the
        // 2 s idle below.
        val clock = home.findViewById<TextView>(R.id.txtClock).apply { text = "" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", clock.text.toString())
    }
}

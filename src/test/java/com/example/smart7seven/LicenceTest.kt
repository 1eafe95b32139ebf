/*
 * Checks the licence flow across activation, the trial welcome, the premium screen and the
 * background heartbeat. Tests that need a server reply call stubs.StandIns.start() and then wait
 * with awaitUi until the answer reaches the views. The offline cases send https through a refusing
 * proxy and depend on what the "license" SharedPreferences hold. The heartbeat test advances the
 * main looper by the interval and reads the JSON the check saves.
 */
package com.example.smart7seven

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LicenceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    /** J2: the activation screen shows the device code; Retry asks the server again and reports its answer. */
    @Test
    fun activationShowsTheDeviceCodeAndRetryReportsTheRefusal() {
        stubs.StandIns.start()
        val activation = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val retry = activation.findViewById<Button>(R.id.btnRetry)
        assertEquals(DeviceManager.getDeviceId(app), activation.findViewById<TextView>(R.id.txtDeviceCode).text.toString())
        // Waits for the first automatic check to finish, so the click below starts a new request.
        awaitUi { retry.isEnabled }
        // The toast count is taken after the first check, so only the retry's toast is counted.
        val toasts = ShadowToast.shownToastCount()

        retry.performClick()
        // Read straight after the click: the button is disabled and relabelled before any answer
        // arrives.
        assertFalse(retry.isEnabled)
        assertEquals("COMPROBANDO...", retry.text.toString())
        awaitUi { retry.isEnabled }

        assertEquals("COMPROBAR DE NUEVO", retry.text.toString())
        // Exactly one new toast, so a retry reports its answer once.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals("El dispositivo no está activado.", ShadowToast.getTextOfLatestToast())
    }

    /** J3: Continue on the trial welcome opens the plans page in an outside app. */
    @Test
    fun trialWelcomeContinueOpensThePlansPage() {
        val welcome = Robolectric.buildActivity(TrialWelcomeActivity::class.java).setup().get()
        welcome.findViewById<Button>(R.id.btnContinue).performClick()

        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(Uri.parse("https://streaming-service.example/planes.php"), next.data)

        // A device with no app for web links gets a message instead of a crash.
        shadowOf(app).checkActivities(true)
        welcome.findViewById<Button>(R.id.btnContinue).performClick()
        assertEquals("No se pudo abrir el navegador", ShadowToast.getTextOfLatestToast())
    }

    /** J4: the licence screen (from Settings) shows the code, the refused licence, copies the code, opens the web. */
    @Test
    fun premiumScreenShowsTheInactiveLicenceCopiesTheCodeAndOpensTheWebsite() {
        stubs.StandIns.start()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnPremium).performClick()
        // The premium screen is built from the Intent that Settings recorded as started.
        val premium = Robolectric.buildActivity(PremiumActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val status = premium.findViewById<TextView>(R.id.txtLicenseStatus)
        val code = DeviceManager.getDeviceId(app)

        assertEquals(code, premium.findViewById<TextView>(R.id.txtDeviceCode).text.toString())
        // The status starts with a checking text; the test waits for the server's answer to
        // replace it.
        awaitUi { "COMPROBANDO" !in status.text }
        assertEquals("🔴 LICENCIA INACTIVA", status.text.toString())
        assertEquals("La prueba ha finalizado", premium.findViewById<TextView>(R.id.txtTrial).text.toString())

        premium.findViewById<Button>(R.id.btnCopyDevice).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first clip item holds the device code as plain text.
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Código copiado", ShadowToast.getTextOfLatestToast())

        premium.findViewById<Button>(R.id.btnWebsite).performClick()
        val web = shadowOf(premium).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Uri.parse("https://iptv-app.example/planes.php"), web.data)
    }

    /** J4 rule: with the server out of reach, the last saved licence answer decides (here PREMIUM). */
    @Test
    fun premiumScreenFallsBackToTheSavedAnswerWhenTheServerIsOutOfReach() {
        // commit rather than apply, so the answer is stored before the screen reads it.
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
            .putString("last_license", """{"status":"active","plan":"premium"}""").commit()

        // stubs.StandIns is not started here; the proxy alone keeps the server out of reach.
        val premium = openPremiumWithTheServerOutOfReach()

        assertEquals("🟢 LICENCIA PREMIUM ACTIVA", premium.findViewById<TextView>(R.id.txtLicenseStatus).text.toString())
    }

    /** J4 rule: with the server out of reach and no saved answer, the local trial days give MODO PRUEBA. */
    @Test
    fun premiumScreenShowsTheLocalTrialDaysWhenTheServerIsOutOfReach() {
        val premium = openPremiumWithTheServerOutOfReach()

        assertEquals("🟡 MODO PRUEBA", premium.findViewById<TextView>(R.id.txtLicenseStatus).text.toString())
        // The day count comes from local data, because the server never answers.
        assertEquals("Quedan 7 días de prueba", premium.findViewById<TextView>(R.id.txtTrial).text.toString())
    }

    /** J5: while the app runs, the heartbeat asks the licence server after each interval and stores its answer. */
    @Test
    fun heartbeatChecksTheLicenceAgainAfterEachInterval() {
        stubs.StandIns.start()
        val prefs = app.getSharedPreferences("license", Context.MODE_PRIVATE)

        // Two rounds show the check repeats on schedule instead of running only once.
        repeat(2) {
            // The saved answer is removed first, so any value found afterwards must come from this
            // interval's check.
            prefs.edit().remove("last_license").commit()
            // Fifteen virtual minutes fire the next scheduled check; awaitUi then waits until its
            // answer has been saved.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
            awaitUi { prefs.getString("last_license", null) != null }

            val saved = JSONObject(prefs.getString("last_license", null)!!)
            assertEquals("inactive", saved.getString("status"))
            // A trial_days of 0 matches the refused licence that the other tests see from the same
            // server.
            assertEquals(0, saved.getInt("trial_days"))
        }
    }
}

/**
 * Opens PremiumActivity and waits for its licence check while https requests go through a proxy
 * that refuses connections, so the licence server cannot be reached (the JDK's default proxy
 * selector reads these properties on each request); connections kept open by earlier tests are dropped.
 */
private fun openPremiumWithTheServerOutOfReach(): PremiumActivity {
    // Reads LicenseManager's private client field by reflection; a renamed field makes
    // getDeclaredField throw NoSuchFieldException.
    val client = LicenseManager.javaClass.getDeclaredField("client").apply { isAccessible = true }
    (client.get(LicenseManager) as okhttp3.OkHttpClient).connectionPool.evictAll()
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", "9")
    try {
        val premium = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        // Returns only after the status leaves its checking text, so the proxy settings stay in
        // place for the whole check.
        awaitUi { "COMPROBANDO" !in premium.findViewById<TextView>(R.id.txtLicenseStatus).text }
        return premium
    } finally {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }
}

/*
 * Tests the settings area: the hub's navigation, the parental PIN dialogs, saved switches, EPG
 * update and clear, language change, the info screen and the contact actions. PIN tests read the
 * "parental_control" SharedPreferences and drive the latest AlertDialog, collecting its EditTexts
 * with a recursive view walk, so a create dialog yields two fields and a verify dialog one. Switch
 * tests rely on the "settings" preferences keeping each key across two separate activity
 * instances. Navigation checks read shadowOf(...).nextStartedActivity, which returns the next
 * started intent and removes it.
 */
package com.example.smart7seven

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    /** J34: each button of the settings hub opens its screen, and that screen starts. */
    @Test
    fun settingsHubOpensEachScreen() {
        stubs.StandIns.start()
        // The catalogue server is running before the hub is built, so screens that load data on
        // start can reach it.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        mapOf(
            R.id.btnPlaylists to PlaylistSettingsActivity::class.java,
            R.id.btnPlayback to PlaybackSettingsActivity::class.java,
            R.id.btnEpg to EpgSettingsActivity::class.java,
            R.id.btnAppearance to AppearanceSettingsActivity::class.java,
            R.id.btnLanguage to LanguageSettingsActivity::class.java,
            R.id.btnInfo to InfoActivity::class.java,
            R.id.btnPremium to PremiumActivity::class.java
        ).forEach { (button, screen) ->
            settings.findViewById<Button>(button).performClick()
            // Each click's intent is read and removed before the next click, so every check sees
            // only its own button's intent.
            val next = shadowOf(settings).nextStartedActivity
            assertEquals(screen.name, next.component?.className)
            // Building the screen and checking isFinishing catches a screen that closes itself as
            // soon as it starts.
            assertFalse(Robolectric.buildActivity(screen, next).setup().get().isFinishing)
        }
    }

    /** J35: a 4-digit PIN is created twice, verified to change it, then verified to disable it. */
    @Test
    fun parentalPinCreateChangeDisable() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val prefs = app.getSharedPreferences("parental_control", Context.MODE_PRIVATE)

        // With no PIN yet the dialog is the create form, with a new field and a confirm field;
        // both get 1234.
        pinDialog(settings).let { (dialog, fields) ->
            fields.forEach { it.setText("1234") }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Saving stores the PIN and turns the control on.
        assertEquals("1234", prefs.getString("pin", null))
        assertTrue(prefs.getBoolean("enabled", false))

        // With a PIN set the dialog asks only for the current PIN, so single() fails if a second
        // field appears.
        pinDialog(settings).let { (dialog, fields) ->
            fields.single().setText("1234")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // A correct PIN under the positive button opens a new create dialog for the replacement
        // PIN.
        val (create, newPin) = latestDialog()
        newPin.forEach { it.setText("5678") }
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("5678", prefs.getString("pin", null))

        pinDialog(settings).let { (dialog, fields) ->
            fields.single().setText("5678")
            // The neutral button on the verify dialog disables the control and removes the stored
            // PIN.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        }
        assertNull(prefs.getString("pin", null))
        assertEquals("Control parental desactivado", ShadowToast.getTextOfLatestToast())
    }

    /** J35: a short PIN, two PINs that differ and a wrong current PIN each give a message and save nothing. */
    @Test
    fun parentalPinRejectsShortMismatchedAndWrongPins() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val prefs = app.getSharedPreferences("parental_control", Context.MODE_PRIVATE)

        val (create, fields) = pinDialog(settings)
        fields[0].setText("12"); fields[1].setText("12")
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // "12" has 2 digits, fewer than 4, so the error goes on the first field.
        assertEquals("El PIN debe tener 4 dígitos", fields[0].error?.toString())
        fields[0].setText("1234"); fields[1].setText("4321")
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Four digits each but different, so the error goes on the confirm field.
        assertEquals("Los PIN no coinciden", fields[1].error?.toString())
        assertNull(prefs.getString("pin", null))

        // The same dialog is reused, since the rejected clicks left it open.
        fields[1].setText("1234")
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val (verify, current) = pinDialog(settings)
        current.single().setText("0000")
        verify.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // 0000 is not the stored PIN, so disabling is refused and the error goes on the field.
        assertEquals("PIN incorrecto", current.single().error?.toString())
        assertEquals("1234", prefs.getString("pin", null))
    }

    /** J36: every appearance, playback and EPG switch is saved and shown again on the next visit. */
    @Test
    fun settingsSwitchesAreSaved() {
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        mapOf(
            AppearanceSettingsActivity::class.java to
                listOf(R.id.switchLogos to "logos", R.id.switchAnimations to "animations", R.id.switchLargeText to "large_text"),
            PlaybackSettingsActivity::class.java to
                listOf(R.id.switchAutoPlay to "autoplay", R.id.switchPreview to "preview", R.id.switchResume to "resume"),
            EpgSettingsActivity::class.java to
                listOf(R.id.switchAutoUpdate to "epg_auto_update", R.id.switchShowProgramInfo to "epg_program_info")
        ).forEach { (screen, switches) ->
            val first = Robolectric.buildActivity(screen).setup().get()
            // Starting states are recorded first, so the test holds whatever the defaults are.
            val before = switches.map { (id, _) -> first.findViewById<Switch>(id).isChecked }
            // performClick toggles each switch once.
            switches.forEach { (id, _) -> first.findViewById<Switch>(id).performClick() }
            first.finish()

            val again = Robolectric.buildActivity(screen).setup().get()
            switches.forEachIndexed { i, (id, key) ->
                assertEquals(!before[i], prefs.getBoolean(key, before[i]))
                assertEquals(!before[i], again.findViewById<Switch>(id).isChecked)
            }
        }
    }

    /** J36: EPG "update now" loads the selected playlist's guide into EpgRepository; "clear cache" empties it. */
    @Test
    fun epgUpdateNowAndClearCache() {
        importXtreamPlaylist()
        // The id of the playlist the import selected; the guide is stored under it.
        val playlistId = PlaylistRepository.selectedPlaylistId
        val epg = Robolectric.buildActivity(EpgSettingsActivity::class.java).setup().get()

        epg.findViewById<Button>(R.id.btnUpdateNow).performClick()
        // Polls for up to 20 seconds: each pass advances the main looper 50 ms and sleeps 20 ms of
        // real time so background work can progress, ending once channel 103 has guide data.
        val deadline = System.currentTimeMillis() + 20_000
        while (EpgRepository.get(playlistId, "103") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Channel 101's current programme comes from the loaded guide.
        assertEquals("Informativo Matinal", EpgRepository.get(playlistId, "101")?.currentProgram)
        assertNotNull(EpgRepository.get(playlistId, "103"))

        epg.findViewById<Button>(R.id.btnClearCache).performClick()
        // Clearing removes the entries at once, before any idle.
        assertNull(EpgRepository.get(playlistId, "101"))
        assertEquals("Caché EPG eliminada", ShadowToast.getTextOfLatestToast())
    }

    /** J37: choosing French saves it and restarts the home screen in French. */
    @Test
    fun languageChoiceRestartsHomeInIt() {
        stubs.StandIns.start()
        // The default locale is kept so it can be restored after the language change.
        val locale = Locale.getDefault()
        val language = Robolectric.buildActivity(LanguageSettingsActivity::class.java).setup().get()

        language.findViewById<Button>(R.id.btnFrench).performClick()
        assertEquals("fr", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null))
        // The language screen closes itself after saving the choice.
        assertTrue(language.isFinishing)
        val next = shadowOf(language).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the restart replaces the existing task.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The home screen built from that intent runs with French as its first configured locale.
        assertEquals("fr", home.resources.configuration.locales[0].language)
        Locale.setDefault(locale)
    }

    /** J38: the info screen, opened from settings, shows the app version and the disclaimer. */
    @Test
    fun infoShowsVersionAndDisclaimer() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnInfo).performClick()
        val info = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        // The version text is matched exactly.
        assertEquals("Versión 1.0", info.findViewById<TextView>(R.id.txtVersion).text.toString())
        assertEquals(info.getString(R.string.disclaimer), info.findViewById<TextView>(R.id.txtDisclaimer).text.toString())
        info.findViewById<Button>(R.id.btnClose).performClick()
        assertTrue(info.isFinishing)
    }

    /** J39: the web button opens the page; e-mail copies the address without a mail app and opens one when there is. */
    @Test
    fun contactOpensWebAndEmailOrCopiesTheAddress() {
        val contact = Robolectric.buildActivity(ContactActivity::class.java).setup().get()

        // Web opens the page with a view intent.
        contact.findViewById<Button>(R.id.btnWeb).performClick()
        val web = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.tvapp.example", web.dataString)

        contact.findViewById<Button>(R.id.btnEmail).performClick()
        // With no app for mailto nothing starts, and the address goes to the clipboard instead.
        assertNull(shadowOf(contact).nextStartedActivity)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("contacto@tvapp.example", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Registers an activity with a SENDTO filter, default category and mailto scheme, so the
        // intent now resolves to a handler.
        val mailApp = ComponentName("mail.app", "mail.app.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto")
        })
        contact.findViewById<Button>(R.id.btnEmail).performClick()
        // Now the same button starts a SENDTO intent with a mailto address.
        val mail = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:contacto@tvapp.example", mail.dataString)
    }

    /** Presses the parental control button and returns the PIN dialog with its fields. */
    private fun pinDialog(settings: Activity): Pair<AlertDialog, List<EditText>> {
        // The same button opens a create or a verify dialog, depending on whether a PIN is stored.
        settings.findViewById<Button>(R.id.btnParentalControl).performClick()
        return latestDialog()
    }

    private fun latestDialog(): Pair<AlertDialog, List<EditText>> {
        // Idling lets the dialog be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Fields come from the dialog's window, not from the activity, since they live in the
        // dialog's own view tree.
        return dialog to editTexts(dialog.window!!.decorView)
    }

    /**
     * Depth-first walk in child order, so fields[0] is the first field in the layout.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

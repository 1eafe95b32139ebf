/*
 * Robolectric tests that build MainActivity and drive its buttons, dialogs and background work
 * through the main looper. Each test starts after resetApp. openHome marks remote playlist 42 as
 * done and waits until the content buttons are enabled. idleUntil and awaitStarted keep running
 * the looper until a condition holds or a screen is started. Tests that need a stored playlist
 * call importXtreamPlaylist and then resetApp again, so MainActivity must read the playlist back
 * from storage.
 */
package com.example.smart7seven

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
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
import java.time.Duration

/** J8-J13: the home screen's navigation, stored data, weather, remote push, self-update and live-TV refresh. */
@RunWith(RobolectricTestRunner::class)
class HomeNavigationTest {

    /**
     * A getter, so each use returns the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    /**
     * The home screen once its stored data has loaded (content buttons enabled). This device has
     * already taken the panel's pending playlist (J11), so that starts no screen; the location
     * permission request onCreate starts (a system screen) is set aside.
     */
    private fun openHome(): MainActivity {
        stubs.StandIns.start()
        RemotePlaylistManager.markCompleted(app, 42)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops screens started during setup, such as the permission request, so each later
        // assertion sees only its own click.
        shadowOf(home).clearNextStartedActivities()
        // Content buttons enable only after the stored data has loaded.
        assertTrue(idleUntil { home.findViewById<View>(R.id.btnTv).isEnabled })
        return home
    }

    /** J8: each card and button of the home screen opens its screen. */
    @Test
    fun eachButtonOpensItsScreen() {
        val home = openHome()
        mapOf(
            R.id.btnTv to TvActivity::class, R.id.btnMovies to MoviesActivity::class,
            R.id.btnSeries to SeriesActivity::class, R.id.btnRadio to RadioActivity::class,
            R.id.btnM3u to PlaylistActivity::class, R.id.btnPremium to PremiumActivity::class,
            R.id.btnSettings to SettingsActivity::class, R.id.btnFavorites to FavoritesActivity::class,
            R.id.btnSearch to SearchActivity::class, R.id.btnFavMovies to FavoriteMoviesActivity::class,
            R.id.btnFavSeries to FavoriteSeriesActivity::class, R.id.btnContinue to ContinueActivity::class,
            R.id.btnHistory to HistoryActivity::class, R.id.btnRecommended to RecommendedActivity::class,
            R.id.btnReload to XtreamLoginActivity::class, R.id.btnContact to ContactActivity::class
        ).forEach { (id, screen) ->
            val button = home.findViewById<View>(id)
            // nextStartedActivity takes one intent per click, so the order of the map does not
            // matter.
            assertTrue(button.isEnabled)
            button.performClick()
            val started = shadowOf(home).nextStartedActivity
            assertEquals(screen.java.name, started?.component?.className)
            // Reload must also pass auto_login as true; a missing extra reads as false and fails.
            if (id == R.id.btnReload) assertTrue(started.getBooleanExtra("auto_login", false))
        }
    }

    /** J9: the selected playlist's data and the favourites load into the repositories; content buttons wait for it. */
    @Test
    fun storedDataLoadsBeforeContentButtonsEnable() {
        importXtreamPlaylist()
        val playlistId = PlaylistStorage.loadSelectedPlaylistId(app)
        val favourite = ChannelStorage.loadChannels(app, playlistId).first().url
        FavoriteStorage.saveFavorites(app, setOf(favourite))
        // The assertions below need the stored playlist and favourite to outlive resetApp and be
        // loaded again by MainActivity.
        resetApp()

        // Only create has run, so the check sees the buttons before loading can finish.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val home = controller.get()
        assertFalse(home.findViewById<View>(R.id.btnTv).isEnabled)
        assertFalse(home.findViewById<View>(R.id.btnContinue).isEnabled)
        controller.start().resume().visible()
        assertTrue(idleUntil { home.findViewById<View>(R.id.btnTv).isEnabled })

        assertEquals(playlistId, PlaylistRepository.selectedPlaylistId)
        // The counts are those of the playlist importXtreamPlaylist stored: three channels in two
        // categories, two movies and two series.
        assertEquals(3, ChannelRepository.channels.size)
        assertEquals(2, CategoryRepository.categories.size)
        assertEquals(2, MovieRepository.movies.size)
        assertEquals(2, SeriesRepository.series.size)
        assertEquals(setOf(favourite), FavoriteRepository.favorites)
    }

    /** J10: city from ipwho.is, then the weather for its coordinates from open-meteo. */
    @Test
    fun weatherAndCityShow() {
        val home = openHome()
        val weather = home.findViewById<TextView>(R.id.txtWeatherInfo)
        val city = home.findViewById<TextView>(R.id.txtLocationInfo)

        // Waits for the city text; the weather assertion that follows relies on the weather being
        // set by then.
        assertTrue(idleUntil { city.text.isNotEmpty() })
        assertEquals("Madrid", city.text.toString())
        assertEquals("🌤 21°C", weather.text.toString())

        // Location was asked for once; the 15-minute refresh does not ask again.
        val asked = shadowOf(home).lastRequestedPermission
        assertNotNull(asked)
        // Advances the main looper's clock by 15 minutes, so the periodic refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        // assertSame checks that the recorded request is the very same one, so no new request was
        // made.
        assertSame(asked, shadowOf(home).lastRequestedPermission)
    }

    /** J11: the panel's pending playlist opens an automatic Xtream import, which imports it and consumes the request. */
    @Test
    fun remotePlaylistIsImportedAndConsumed() {
        stubs.StandIns.start()
        // Here playlist 42 was never marked done, so home starts an import for it.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var push: Intent? = null
        // Passes over the location permission request (a system screen), here and below.
        assertTrue(idleUntil {
            // Loops until an intent for XtreamLoginActivity comes out and keeps it; any other
            // started screen is consumed and skipped.
            shadowOf(home).nextStartedActivity?.takeIf { it.component?.className == XtreamLoginActivity::class.java.name }
                ?.also { push = it } != null
        })
        assertTrue(push!!.getBooleanExtra("m3u_auto_import", false))
        shadowOf(home).clearNextStartedActivities()

        // The login screen is built from the very intent that home sent, extras included.
        val login = Robolectric.buildActivity(XtreamLoginActivity::class.java, push!!).setup().get()
        // 60 000 ms is the limit for the import to finish and return to the home screen.
        assertEquals(MainActivity::class.java.name, awaitStarted(login, 60_000).component?.className)

        val playlist = PlaylistStorage.loadPlaylists(app).single()
        assertEquals("Lista remota", playlist.name)
        assertEquals(3, ChannelStorage.loadChannels(app, playlist.id).size)
        // Consumed means two things: this device will not launch request 42 again, and nothing is
        // pending for its code.
        assertFalse(RemotePlaylistManager.shouldLaunch(app, 42))
        assertNull(RemotePlaylistManager.checkPending(DeviceManager.getDeviceId(app)))
    }

    /** J12: a higher versionCode in update.json asks to update; accepting downloads the apk and opens the installer. */
    @Test
    fun updateDialogDownloadsAndInstalls() {
        val home = openHome()
        // The update check runs in the background, so the test waits for the dialog to appear.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands the click on through the main looper

        // The shadow DownloadManager records each enqueued request, so the test can inspect the
        // apk download.
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://streaming-service.example/downloads/app-update.apk", request.uri.toString())

        // Marking the download as successful lets the app go on to start the installer.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        val install = awaitStarted(home)
        assertEquals(Intent.ACTION_VIEW, install.action)
        // This MIME type makes the view intent open the package installer.
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    /** J13: the home screen refreshes the selected Xtream playlist's live TV, at most once every 6 h. */
    @Test
    fun liveTvRefreshesAtMostEverySixHours() {
        importXtreamPlaylist()
        val playlistId = PlaylistStorage.loadSelectedPlaylistId(app)
        // Emptying the stored channels makes a refresh visible: afterwards, three channels are
        // stored again.
        ChannelStorage.saveChannels(app, playlistId, emptyList())
        resetApp()

        openHome()
        val refreshed = app.getSharedPreferences("xtream_background_update", Context.MODE_PRIVATE)
        // The refresh records its time under last_update_ plus the playlist id, so the key's
        // presence marks a finished run.
        assertTrue(idleUntil { refreshed.contains("last_update_$playlistId") })
        assertEquals(3, ChannelStorage.loadChannels(app, playlistId).size)

        // A second start within 6 h leaves the stored channels alone.
        ChannelStorage.saveChannels(app, playlistId, emptyList())
        resetApp()
        openHome()
        // The 3 s wait must end with the channels still empty, because the last update was only
        // moments ago.
        assertFalse(idleUntil(3_000) { ChannelStorage.loadChannels(app, playlistId).isNotEmpty() })
    }
}

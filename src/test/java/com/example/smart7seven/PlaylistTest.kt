/*
 * Covers playlist import and management: Xtream login, M3U URL import and save, routing of stored
 * playlists, D-pad actions in playlist rows, the settings dialogs and reload. Tests drive the
 * login and M3U activities, then read PlaylistStorage and the channel, category, movie and series
 * stores for the stored playlist's id, and inspect the intents each screen starts. One test runs
 * its own loopback HttpServer to capture the raw query the login sends; the others use the server
 * at port 18080, started through stubs.StandIns or by importXtreamPlaylist. storeTwoPlaylists
 * fixes an M3U-then-Xtream order that row and dialog indexes depend on.
 */
package com.example.smart7seven

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {

    @Before
    fun setUp() = resetApp()

    /** J14: an Xtream login imports the catalogue per playlist, selects it and opens the home screen. */
    @Test
    fun xtreamLoginImportsTheCatalogue() {
        // The returned intent is the screen the login starts after importing.
        val next = importXtreamPlaylist()
        val app = RuntimeEnvironment.getApplication()

        assertEquals(MainActivity::class.java.name, next.component?.className)
        // single() fails unless exactly one playlist was stored, so a duplicate import also fails
        // the test.
        val playlist = PlaylistStorage.loadPlaylists(app).single()
        assertEquals("http://127.0.0.1:18080", playlist.server)
        // Importing also selects the playlist in memory, not only in storage.
        assertEquals(playlist.id, PlaylistRepository.selectedPlaylistId)
        assertEquals(3, ChannelStorage.loadChannels(app, playlist.id).size)
        // The same URL form as the live refresh and the panel's M3U, which history and player match on
        for (channel in ChannelStorage.loadChannels(app, playlist.id)) {
            // Each channel URL is the server, /live, the user and password, and the stream id with
            // .ts, e.g. stream 101 ends in /101.ts.
            assertEquals("http://127.0.0.1:18080/live/demo/demo1234/${channel.streamId}.ts", channel.url)
        }
    }

    /** J14 rule: a blank field gives a message and imports nothing. */
    @Test
    fun xtreamLoginWithABlankFieldGivesAMessageAndImportsNothing() {
        val login = Robolectric.buildActivity(XtreamLoginActivity::class.java).setup().get()
        // The password is left blank, which is the missing field.
        login.findViewById<EditText>(R.id.etServer).setText(stubs.StandIns.XTREAM_URL)
        login.findViewById<EditText>(R.id.etUsername).setText("demo")
        login.findViewById<Button>(R.id.btnConnect).performClick()
        // Two seconds of looper time let any posted work and the toast run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals("Completa todos los campos", ShadowToast.getTextOfLatestToast())
        assertTrue(PlaylistStorage.loadPlaylists(app).isEmpty())
        // Nothing is started, so a blank field never reaches the home screen.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    /** J14 rule: a user name and password with reserved URL characters reach the server as typed. */
    @Test
    fun xtreamLoginSendsReservedCharactersOfTheCredentialsAsTyped() {
        // The queue hands each query from the server's thread to the test thread.
        val queries = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free loopback port, read back through server.address
        // below.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            queries.add(exchange.requestURI.rawQuery.orEmpty())
            // The length 2 matches the two bytes of the empty JSON array written below.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("[]".toByteArray()) }
        }
        server.start()
        try {
            val login = Robolectric.buildActivity(XtreamLoginActivity::class.java).setup().get()
            login.findViewById<EditText>(R.id.etServer).setText("http://127.0.0.1:${server.address.port}")
            login.findViewById<EditText>(R.id.etUsername).setText("ana+luis")
            login.findViewById<EditText>(R.id.etPassword).setText("p&ss #1")
            login.findViewById<Button>(R.id.btnConnect).performClick()

            // Waits up to 20 seconds and fails if no request came. The split on & and = only
            // recovers the values if the app encoded them: "p&ss #1" must arrive as p%26ss with an
            // encoded space and %23, and "ana+luis" as ana%2Bluis, since URLDecoder reads a bare +
            // as a space.
            val params = queries.poll(20, TimeUnit.SECONDS)!!.split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            assertEquals("ana+luis", params["username"])
            assertEquals("p&ss #1", params["password"])
            // Lets the login finish its flow and start its next screen before the server is
            // stopped.
            awaitStarted(login, 60_000)
        } finally {
            // Stops at once, with no grace period for open exchanges.
            server.stop(0)
        }
    }

    /** J14 rule: a wrong password imports no channels, categories, movies or series. */
    @Test
    fun xtreamLoginWithAWrongPasswordImportsNothing() {
        // The same import with a wrong password; its returned intent is not checked.
        importXtreamPlaylist(password = "wrong")

        // Every stored playlist is checked, so the test also passes when the failed login stores
        // no playlist.
        for (playlist in PlaylistStorage.loadPlaylists(app)) {
            assertTrue(ChannelStorage.loadChannels(app, playlist.id).isEmpty())
            assertTrue(CategoryStorage.loadCategories(app, playlist.id).isEmpty())
            assertTrue(MovieStorage.loadMovies(app, playlist.id).isEmpty())
            assertTrue(SeriesStorage.loadSeries(app, playlist.id).isEmpty())
        }
    }

    /** J15: importing an M3U URL downloads and parses it, saves its channels and categories and opens it. */
    @Test
    fun m3uUrlImportSavesChannelsAndCategoriesAndOpensIt() {
        // Starts the server that serves the M3U and Xtream data.
        stubs.StandIns.start()
        val m3u = Robolectric.buildActivity(M3uActivity::class.java).setup().get()
        // The scheme is left off, and the import is still expected to reach the server.
        m3u.findViewById<EditText>(R.id.edtPlaylist).setText(M3U_URL.removePrefix("http://"))
        m3u.findViewById<Button>(R.id.btnReproducirPlaylist).performClick()
        // Download and parse run in the background, so the test waits up to 60 seconds for the
        // next screen.
        val next = awaitStarted(m3u, 60_000)

        val playlist = PlaylistStorage.loadPlaylists(app).single()
        assertEquals(PlaylistContentActivity::class.java.name, next.component?.className)
        // The opened screen receives the new playlist's id, and that playlist is also stored as
        // selected.
        assertEquals(playlist.id, next.getStringExtra("playlist_id"))
        assertEquals("M3U", playlist.type)
        assertEquals(playlist.id, PlaylistStorage.loadSelectedPlaylistId(app))
        // 3 live channels, 2 movies and 6 episodes, grouped by their categories' names
        val channels = ChannelStorage.loadChannels(app, playlist.id)
        assertEquals(11, channels.size)
        // Movies and episodes have tvg-id="": each gets its own id from its URL
        assertEquals(11, channels.map { it.streamId }.toSet().size)
        // Category names are compared as an ordered list, so their stored order matters.
        assertEquals(
            listOf("Noticias", "Deportes", "Acción", "Comedia", "Dramas"),
            CategoryStorage.loadCategories(app, playlist.id).map { it.category_name }
        )
    }

    /** J15: Save stores the M3U URL only, without downloading it. */
    @Test
    fun m3uSaveStoresTheUrlOnly() {
        val m3u = Robolectric.buildActivity(M3uActivity::class.java).setup().get()
        m3u.findViewById<EditText>(R.id.edtPlaylist).setText(M3U_URL)
        // Save, unlike play, stores the entry without fetching anything.
        m3u.findViewById<Button>(R.id.btnGuardarPlaylist).performClick()

        assertEquals("Playlist guardada", ShadowToast.getTextOfLatestToast())
        val playlist = PlaylistStorage.loadPlaylists(app).single()
        assertEquals("M3U", playlist.type)
        // The URL is stored exactly as typed.
        assertEquals(M3U_URL, playlist.url)
        assertTrue(ChannelStorage.loadChannels(app, playlist.id).isEmpty())
        assertNull(shadowOf(m3u).nextStartedActivity)
    }

    /** J15: an Xtream-style /playlist/user/password/type URL goes to the Xtream import. */
    @Test
    fun xtreamStyleM3uUrlGoesToTheXtreamImport() {
        stubs.StandIns.start()
        val m3u = Robolectric.buildActivity(M3uActivity::class.java).setup().get()
        // An M3U URL in the form server/playlist/user/password/type, which the M3U screen hands to
        // the Xtream login.
        m3u.findViewById<EditText>(R.id.edtPlaylist).setText(stubs.StandIns.XTREAM_URL + "/playlist/demo/demo1234/m3u_plus")
        m3u.findViewById<Button>(R.id.btnReproducirPlaylist).performClick()
        // Read straight away, so the M3U screen starts the login synchronously on the click.
        val login = shadowOf(m3u).nextStartedActivity
        assertEquals(XtreamLoginActivity::class.java.name, login.component?.className)

        // The login is built from the forwarded intent and must import on its own, with no field
        // typed or button pressed.
        val next = awaitStarted(Robolectric.buildActivity(XtreamLoginActivity::class.java, login).setup().get(), 60_000)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val playlist = PlaylistStorage.loadPlaylists(app).single()
        assertEquals("Xtream", playlist.type)
        // Only the server root is stored, without the /playlist path.
        assertEquals(stubs.StandIns.XTREAM_URL, playlist.server)
        assertEquals(3, ChannelStorage.loadChannels(app, playlist.id).size)
    }

    /** J16: a row of the playlist list opens it: M3U routes to live TV, Xtream to the home screen. */
    @Test
    fun playlistListOpensM3uInLiveTvAndXtreamAtHome() {
        val (m3u, xtream) = storeTwoPlaylists()
        val list = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get()
        val rows = list.findViewById<ListView>(R.id.listPlaylists)
        // Idling lets the ListView lay out its rows before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle()

        // Row 0 is the M3U playlist and must end in live TV; row 1 is the Xtream one and must end
        // at home.
        for ((row, screen) in listOf(0 to TvActivity::class.java, 1 to MainActivity::class.java)) {
            rows.getChildAt(row).performClick()
            val content = shadowOf(list).nextStartedActivity
            assertEquals(PlaylistContentActivity::class.java.name, content.component?.className)
            // Both rows first go through PlaylistContentActivity, which decides the destination
            // once it is built.
            val router = Robolectric.buildActivity(PlaylistContentActivity::class.java, content).setup().get()
            assertEquals(screen.name, shadowOf(router).nextStartedActivity.component?.className)
            // Opening a row also stores that playlist as the selected one.
            assertEquals(listOf(m3u, xtream)[row].id, PlaylistStorage.loadSelectedPlaylistId(app))
        }
    }

    /** J16: D-pad inside a row: RIGHT reaches edit (opens the form for that playlist), RIGHT again delete. */
    @Test
    fun playlistRowDpadReachesEditAndDelete() {
        val (m3u, xtream) = storeTwoPlaylists()
        val list = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Row 1 holds the Xtream playlist.
        val row = list.findViewById<ListView>(R.id.listPlaylists).getChildAt(1)
        row.requestFocus()

        // press sends only the down event, through the activity.
        press(list, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(row.findViewById<View>(R.id.btnEditPlaylist).isFocused)
        // Centre on the edit button opens the Xtream login with the playlist's id, the same form
        // used for adding.
        press(list, KeyEvent.KEYCODE_DPAD_CENTER)
        val edit = shadowOf(list).nextStartedActivity
        assertEquals(XtreamLoginActivity::class.java.name, edit.component?.className)
        assertEquals(xtream.id, edit.getStringExtra("edit_playlist_id"))

        // Focus is still on edit, so one more RIGHT reaches delete.
        press(list, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(row.findViewById<View>(R.id.btnDeletePlaylist).isFocused)
        press(list, KeyEvent.KEYCODE_DPAD_CENTER)
        // Delete from the row removes the playlist at once, with no confirmation dialog, leaving
        // only the M3U one.
        assertEquals(listOf(m3u.id), PlaylistStorage.loadPlaylists(app).map { it.id })
    }

    /** J17: playlist settings add, edit and delete through their dialogs. */
    @Test
    fun playlistSettingsAddEditAndDeleteThroughDialogs() {
        val (m3u, xtream) = storeTwoPlaylists()
        // as the home screen leaves the repository (J9)
        PlaylistRepository.playlists.addAll(PlaylistStorage.loadPlaylists(app))
        val settings = Robolectric.buildActivity(PlaylistSettingsActivity::class.java).setup().get()

        // Add opens the same login form, with no edit id.
        settings.findViewById<Button>(R.id.btnAddPlaylist).performClick()
        val add = shadowOf(settings).nextStartedActivity
        assertEquals(XtreamLoginActivity::class.java.name, add.component?.className)
        assertFalse(add.hasExtra("edit_playlist_id"))

        settings.findViewById<Button>(R.id.btnEditPlaylist).performClick()
        // Item 1 of the chooser is the Xtream playlist, second in storage order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(xtream.id, shadowOf(settings).nextStartedActivity.getStringExtra("edit_playlist_id"))

        settings.findViewById<Button>(R.id.btnDeletePlaylist).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // In settings, deletion needs both the choice and the positive button of the confirmation
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the deletion be saved before storage is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(m3u.id), PlaylistStorage.loadPlaylists(app).map { it.id })
    }

    /** J18: Reload re-imports the selected Xtream playlist through the login screen's auto_login. */
    @Test
    fun reloadReimportsTheSelectedXtreamPlaylist() {
        importXtreamPlaylist()
        val playlist = PlaylistStorage.loadPlaylists(app).single()
        // only a full import brings the movies back (the background refresh is live TV only)
        MovieStorage.deleteMovies(app, playlist.id)
        // Built with no intent, so the home screen works from stored data alone.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        home.get().findViewById<View>(R.id.btnReload).performClick()
        // the home screen's remote-playlist push (J11) may start an import of its own: set it aside
        home.pause().stop().destroy()
        // Started intents are read one by one, each read removing it, until one carries
        // auto_login; first() fails if none does.
        val reload = generateSequence { shadowOf(home.get()).nextStartedActivity }
            .first { it.getBooleanExtra("auto_login", false) }
        // Any intents left over are dropped so they cannot affect later reads.
        shadowOf(home.get()).clearNextStartedActivities()

        assertEquals(XtreamLoginActivity::class.java.name, reload.component?.className)
        // The login, built from the reload intent, must finish its import and open home without
        // input.
        val next = awaitStarted(Robolectric.buildActivity(XtreamLoginActivity::class.java, reload).setup().get(), 60_000)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The re-import keeps the same playlist id and adds no second entry.
        assertEquals(listOf(playlist.id), PlaylistStorage.loadPlaylists(app).map { it.id })
        // The deleted movies are back, 2 of them, which only a full import restores.
        assertEquals(2, MovieStorage.loadMovies(app, playlist.id).size)
    }

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Stores an M3U and an Xtream playlist, in that order. */
    private fun storeTwoPlaylists(): Pair<Playlist, Playlist> {
        val m3u = Playlist(name = "Lista", type = "M3U", url = M3U_URL)
        val xtream = Playlist(
            name = "Demo", type = "Xtream", server = stubs.StandIns.XTREAM_URL,
            username = "demo", password = "demo1234"
        )
        // Saved in this order, so indexes 0 and 1 in lists and dialogs mean M3U and Xtream.
        PlaylistStorage.savePlaylists(app, listOf(m3u, xtream))
        return m3u to xtream
    }

    private fun press(activity: Activity, keyCode: Int) {
        // Only the down event is sent; the tests rely on it alone to move focus or click.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }

    private companion object {
        /**
         * The same server's get.php M3U address, with the credentials and type in its query.
         */
        const val M3U_URL =
            "http://127.0.0.1:18080/get.php?username=demo&password=demo1234&type=m3u_plus&output=ts"
    }
}

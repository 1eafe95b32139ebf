/*
 * Exercises live TV on a device configured as a television. The home screen or TvActivity hands
 * over to CategoryChannelsActivity, whose categories, channels and guide panel are driven with
 * D-pad key events. PlayerActivity's quick menu then switches channels. Robolectric does not start
 * the next screen by itself, so each test takes the recorded Intent through awaitScreen and builds
 * the activity. Playback is checked through SharedPlayerManager's current URL, which every screen
 * shares. Key presses advance the main looper's virtual clock, and row and awaitScreen retry
 * inside awaitUi because lists bind later.
 */
package com.example.smart7seven

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J19-J23: live TV browser, EPG, favourite channels, full-screen player and favourites screen. */
@RunWith(RobolectricTestRunner::class)
class LiveTvTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    /** J19: home's TV button opens the browser: categories, the chosen category's channels, preview, header, side menu. */
    @Test
    @Config(qualifiers = "television")
    fun liveTvBrowserListsCategoriesChannelsAndPreviews() {
        // The home screen is built first; the UI mode is switched to television before its TV
        // button is clicked.
        val home = Robolectric.buildActivity(MainActivity::class.java, importXtreamPlaylist()).setup().get()
        tvDevice()
        awaitUi("home loaded") { home.findViewById<View>(R.id.btnTv).isEnabled }
        home.findViewById<View>(R.id.btnTv).performClick()
        // Built and not kept; what matters is the CategoryChannelsActivity Intent it starts, which
        // is awaited next.
        Robolectric.buildActivity(TvActivity::class.java, awaitScreen(TvActivity::class.java)).setup()
        val liveController = Robolectric.buildActivity(
            CategoryChannelsActivity::class.java, awaitScreen(CategoryChannelsActivity::class.java)
        ).setup()
        val live = liveController.get()
        // Two bound channel rows mean the first category, Noticias, has been listed.
        awaitUi("lists") { names(live, R.id.recyclerChannels).size == 2 }
        // Category rows show their name in R.id.text1 rather than txtName.
        assertEquals(listOf("Noticias", "Deportes"), names(live, R.id.recyclerCategories, R.id.text1))

        // DOWN moves to the second category, Deportes, and RIGHT enters its channel list, which
        // previews its only channel, stream 103.
        press(live, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        val sport = channel("103")
        awaitUi("preview of ${sport.name}") { SharedPlayerManager.currentUrl() == sport.url }
        assertEquals(listOf(sport.name), names(live, R.id.recyclerChannels))
        assertEquals("TV EN VIVO - DEPORTES", text(live, R.id.txtTitle))
        // Checks the media item actually loaded into the player, not only the URL that the manager
        // recorded.
        assertEquals(sport.url, SharedPlayerManager.getPlayer(app).currentMediaItem?.localConfiguration?.uri.toString())

        // Only the HH:mm shape is checked, because the minute can change during the test.
        assertTrue(text(live, R.id.txtHeaderClock).matches(Regex("\\d\\d:\\d\\d")))
        // Weather arrives after the screen opens, so it is awaited rather than read at once.
        awaitUi("weather") { text(live, R.id.txtWeatherInfo) == "🌤 21°C" && text(live, R.id.txtWeatherCity) == "Madrid" }
        live.findViewById<View>(R.id.btnSideSearch).performClick()
        // The side menu's search button must start SearchActivity, or awaitScreen times out.
        awaitScreen(SearchActivity::class.java)

        // Once the screen is gone, its header clock stops.
        liveController.pause().stop().destroy()
        // Blanked after destroy, so a tick still scheduled would show during the 2 s idle.
        val clock = live.findViewById<TextView>(R.id.txtHeaderClock).apply { text = "" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", clock.text.toString())
    }

    /** J20: the highlighted channel's now/next and progress, and its category's rows, come from get_short_epg. */
    @Test
    @Config(qualifiers = "television")
    fun epgShowsNowNextAndProgress() {
        val live = openLiveTv()
        // RIGHT moves from the first category into its channels and focuses Noticias 24.
        press(live, KeyEvent.KEYCODE_DPAD_RIGHT)

        awaitUi("EPG panel") { guide(live, R.id.txtCurrentProgram) == "Informativo Matinal" }
        assertEquals("Noticias 24", text(live, R.id.txtChannelName))
        assertEquals("Debate Abierto", guide(live, R.id.txtNextProgram))
        // The stand-in's hour-long programme began at the last full hour.
        val expected = (System.currentTimeMillis() / 1000 % 3600 * 100 / 3600).toInt()
        val progress = live.findViewById<ProgressBar>(R.id.progressEpg).progress
        // A margin of ±1 covers the hour fraction moving between computing the expected value and
        // reading the bar.
        assertTrue("progress $progress, expected $expected", progress in expected - 1..expected + 1)

        // The second row gets its now and next from the category-wide guide request, not from the
        // focused channel's request.
        val other = row(live, R.id.recyclerChannels, "Canal Informativo")
        awaitUi("category EPG") { other.findViewById<TextView>(R.id.txtCurrentProgram).text.toString() == "Entrevista" }
        // The stand-in sends this title plain, not in base64: it shows as it is.
        assertEquals("El Tiempo", other.findViewById<TextView>(R.id.txtNextProgram).text.toString())
    }

    /** J20: back from the full-screen player, the panel shows the focused channel, not the first row. */
    @Test
    @Config(qualifiers = "television")
    fun epgPanelFollowsTheFocusedChannelBackFromThePlayer() {
        val liveController = openLiveTvController()
        val live = liveController.get()
        // RIGHT then DOWN focuses the second channel, Canal Informativo.
        press(live, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN)
        awaitUi("second channel's guide") {
            focusedName(live) == "Canal Informativo" && guide(live, R.id.txtCurrentProgram) == "Entrevista"
        }
        // OK on a channel starts the player; the player screen itself is not built in this test.
        press(live, KeyEvent.KEYCODE_DPAD_CENTER)
        awaitScreen(PlayerActivity::class.java)

        // Pause then resume is what the live screen goes through when the user comes back from the
        // player.
        liveController.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Canal Informativo", focusedName(live))
        assertEquals("Canal Informativo", text(live, R.id.txtChannelName))
        assertEquals("Entrevista", guide(live, R.id.txtCurrentProgram))
    }

    /** J21: a long OK press and the star toggle a channel's favourite; every change is saved. */
    @Test
    @Config(qualifiers = "television")
    fun favouriteToggleIsSaved() {
        val live = openLiveTv()
        // A short OK on the category opens it and moves to its first channel before the key comes up.
        live.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        awaitUi("channel focused") { focusedName(live) == "Noticias 24" }
        // The UP of that short press must not count as a long press, so nothing is saved yet.
        live.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(FavoriteStorage.loadFavorites(app).isEmpty())

        live.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // Both real and virtual time move on by 750 ms, so the hold counts as long by either
        // clock.
        Thread.sleep(750)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
        live.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("Añadido a favoritos", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("101"), FavoriteStorage.loadFavorites(app))
        // The star on the second row toggles that channel directly, without a long press.
        row(live, R.id.recyclerChannels, "Canal Informativo").findViewById<ImageView>(R.id.imgFavorite).performClick()

        // Both ids are stored, so adding one favourite leaves the other in place.
        assertEquals(setOf("101", "102"), FavoriteStorage.loadFavorites(app))
    }

    /** J22: a channel opens full screen: it plays, shows its logo, and the quick menu's panels switch channels. */
    @Test
    @Config(qualifiers = "television")
    fun playerPlaysTheChannelAndItsQuickMenuSwitchesChannels() {
        val liveController = openLiveTvController()
        val live = liveController.get()
        // Marks stream 103 as a favourite through FavoriteRepository, so the favourites panel has
        // a row to pick.
        FavoriteRepository.favorites.add("103")
        press(live, KeyEvent.KEYCODE_DPAD_RIGHT)
        awaitUi("channel focused") { focusedName(live) == "Noticias 24" }
        press(live, KeyEvent.KEYCODE_DPAD_CENTER)
        val intent = awaitScreen(PlayerActivity::class.java)
        // The live screen is paused, as it would be once the player covers it.
        liveController.pause()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()

        assertEquals(channel("101").url, SharedPlayerManager.currentUrl())
        // Both visibility and a set drawable are awaited, because the logo loads after the screen
        // is shown.
        awaitUi("logo") { player.imgChannelLogo.visibility == View.VISIBLE && player.imgChannelLogo.drawable != null }
        press(player, KeyEvent.KEYCODE_DPAD_CENTER)
        // Each pick waits for the shared player to switch its URL before the next panel is opened.
        pick(player, R.id.recyclerQuickChannels, R.id.txtQuickName, "102")
        panel(player, R.id.btnQuickFavorites)
        pick(player, R.id.recyclerQuickChannels, R.id.txtQuickName, "103")
        panel(player, R.id.btnQuickGroups)
        // The groups panel needs a category click before its channel list fills.
        row(player, R.id.recyclerFloatingCategories, "Noticias").performClick()
        pick(player, R.id.recyclerFloatingChannels, R.id.txtName, "101")
        panel(player, R.id.btnQuickGuide)
        pick(player, R.id.recyclerFloatingChannels, R.id.txtName, "102")
        // History offers stream 103, which was played earlier in this test through the favourites
        // panel.
        panel(player, R.id.btnQuickHistory)
        pick(player, R.id.recyclerQuickChannels, R.id.txtQuickName, "103")
    }

    /** J23: the favourites screen lists the favourite channels; one plays. */
    @Test
    @Config(qualifiers = "television")
    fun favouritesScreenListsAndPlays() {
        val next = importXtreamPlaylist()
        // Saved before the home screen is created, so the favourites are read from storage.
        FavoriteStorage.saveFavorites(app, setOf("103"))
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        awaitUi("home loaded") { home.findViewById<View>(R.id.btnFavorites).isEnabled }
        home.findViewById<View>(R.id.btnFavorites).performClick()
        val favourites = Robolectric.buildActivity(
            FavoritesActivity::class.java, awaitScreen(FavoritesActivity::class.java)
        ).setup().get()

        awaitUi("list") { names(favourites, R.id.recyclerFavorites).isNotEmpty() }
        assertEquals(listOf("Deportes Uno"), names(favourites, R.id.recyclerFavorites))
        row(favourites, R.id.recyclerFavorites, "Deportes Uno").performClick()
        val intent = awaitScreen(PlayerActivity::class.java)
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        // Compared with the literal URL form rather than channel("103").url, so the way the
        // playlist builds stream URLs is checked too.
        assertEquals("${stubs.StandIns.XTREAM_URL}/live/demo/demo1234/103.ts", SharedPlayerManager.currentUrl())
    }

    // ---- helpers ----

    private fun tvDevice() = shadowOf(app.getSystemService(UiModeManager::class.java))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /**
     * For tests that never pause or resume the live screen.
     */
    private fun openLiveTv() = openLiveTvController().get()

    /** Imports the playlist and opens live TV as the home's TV button does, through TvActivity. */
    private fun openLiveTvController() = run {
        // Skips the home screen; TvActivity is built directly after the import.
        importXtreamPlaylist()
        // Television mode is set before TvActivity is created.
        tvDevice()
        Robolectric.buildActivity(TvActivity::class.java).setup()
        val controller = Robolectric.buildActivity(
            CategoryChannelsActivity::class.java, awaitScreen(CategoryChannelsActivity::class.java)
        ).setup()
        // The controller is returned only once the first category's two channels are bound.
        awaitUi("channels listed") { names(controller.get(), R.id.recyclerChannels).size == 2 }
        controller
    }

    /**
     * first throws NoSuchElementException when no channel has the stream id, which fails the test
     * at this call.
     */
    private fun channel(streamId: String) = ChannelRepository.channels.first { it.streamId == streamId }

    /** Robolectric's Activity.currentFocus is its own field, so the focused view is looked up in the window. */
    private fun focusedName(activity: Activity) =
        activity.window.decorView.findFocus()?.findViewById<TextView>(R.id.txtName)?.text?.toString()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A text of the guide panel; the channel rows above it hold views with the same ids. */
    private fun guide(activity: Activity, id: Int) =
        (activity.findViewById<View>(R.id.txtChannelName).parent as View).findViewById<TextView>(id).text.toString()

    /**
     * childCount counts attached rows, not adapter items, so rows outside the visible area are not
     * returned.
     */
    private fun names(activity: Activity, list: Int, name: Int = R.id.txtName): List<String> {
        val recycler = activity.findViewById<RecyclerView>(list)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(name).text.toString() }
    }

    private fun row(activity: Activity, list: Int, text: String, name: Int = R.id.txtName): View {
        val recycler = activity.findViewById<RecyclerView>(list)
        var found: View? = null
        // The search repeats inside awaitUi because rows bind later; found keeps the match from
        // the last pass.
        awaitUi("row $text") {
            found = (0 until recycler.childCount).map { recycler.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(name)?.text.toString() == text }
            found != null
        }
        return found!!
    }

    /** Opens the player's quick menu with OK and picks one of its panels. */
    private fun panel(player: Activity, button: Int) {
        press(player, KeyEvent.KEYCODE_DPAD_CENTER)
        player.findViewById<View>(button).performClick()
    }

    /** Clicks the row of the channel [streamId] in a player panel and waits until it plays. */
    private fun pick(player: Activity, list: Int, name: Int, streamId: String) {
        // The channel is looked up by stream id, and its row is then matched by the name shown in
        // the panel.
        val target = channel(streamId)
        row(player, list, target.name, name).performClick()
        // Waiting for the shared URL confirms that the click really switched playback.
        awaitUi("${target.name} plays") { SharedPlayerManager.currentUrl() == target.url }
    }

    /**
     * 300 virtual ms after each press let focus moves and delayed reactions run before the next
     * key.
     */
    private fun press(activity: Activity, vararg keys: Int) = keys.forEach { key ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Pops started screens until one of [screen] comes; others (the remote playlist's import) are skipped. */
    private fun awaitScreen(screen: Class<*>): Intent {
        var found: Intent? = null
        awaitUi("${screen.simpleName} started") {
            // generateSequence pulls started Intents until it gets null. firstOrNull stops at the
            // first match, so Intents before the match are dropped and later ones stay queued for
            // the next call.
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == screen.name }?.let { found = it }
            found != null
        }
        return found!!
    }
}

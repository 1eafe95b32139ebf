/*
 * Tests continue watching, play history and search, all over a playlist loaded through
 * importXtreamPlaylist. Each test leaves a screen the way a user would, then reopens the home
 * screen with the Intent the import returned. From there it clicks a button and builds the next
 * activity from the Intent Robolectric recorded as started. openHome waits until the chosen home
 * button is enabled. rows idles the looper so that every adapter position has a bound view holder.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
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

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    /** J31: leaving a movie saves it with its position; Continue watching lists it and resumes there. */
    @Test
    fun continueWatchingResumesAMovieAtItsPosition() {
        // The returned Intent is what the home screen is started with, and it is reused after
        // resetApp.
        val home = importXtreamPlaylist()
        val movie = MovieRepository.movies.first()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, playIntent(movie.url, movie.name, "movie")).setup()
        // Moves the shared player the screen uses to 42 s, as if the user had watched that far.
        SharedPlayerManager.getPlayer(app).seekTo(42_000)
        // Taking the screen all the way to destroy is what stores the item; single() also fails if
        // more than one item was stored.
        player.pause().stop().destroy()
        assertEquals(42_000L, ContinueStorage.load(app).single().position)

        resetApp() // the app starts again: the stored item comes back through the home screen
        val main = openHome(home, R.id.btnContinue)
        main.findViewById<View>(R.id.btnContinue).performClick()
        val screen = Robolectric.buildActivity(ContinueActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val card = rows(screen.findViewById(R.id.recyclerContinue)).single()
        assertEquals(movie.name, card.findViewById<TextView>(R.id.txtMovieName).text.toString())
        assertEquals(View.VISIBLE, card.findViewById<ProgressBar>(R.id.progressContinue).visibility)

        card.performClick()
        val resume = shadowOf(screen).nextStartedActivity
        // resume_position carries the saved position in milliseconds; the default of 0 makes a
        // missing extra fail the assertion.
        assertEquals(42_000L, resume.getLongExtra("resume_position", 0))
        Robolectric.buildActivity(PlayerActivity::class.java, resume).setup()
        // Checks that the new player really seeked, not only that the extra was passed along.
        assertEquals(42_000L, SharedPlayerManager.getPlayer(app).currentPosition)
    }

    /** J32: the history screen lists what was played, newest first, and Clear empties it. */
    @Test
    fun historyListsNewestFirstAndClears() {
        val home = importXtreamPlaylist()
        val channel = ChannelRepository.channels.first()
        val movie = MovieRepository.movies.first()
        for ((url, name, type) in listOf(Triple(channel.url, channel.name, "live"), Triple(movie.url, movie.name, "movie"))) {
            Robolectric.buildActivity(PlayerActivity::class.java, playIntent(url, name, type)).setup().pause().stop().destroy()
            // A short real pause gives the two entries different wall-clock times, so the
            // newest-first order is decided.
            Thread.sleep(20)
        }

        val main = openHome(home, R.id.btnHistory)
        main.findViewById<View>(R.id.btnHistory).performClick()
        val screen = Robolectric.buildActivity(HistoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val recycler = screen.findViewById<RecyclerView>(R.id.recyclerHistory)
        // The movie was played second, so it is listed first.
        assertEquals(listOf(movie.name, channel.name), rows(recycler).map { it.findViewById<TextView>(R.id.txtName).text.toString() })

        screen.findViewById<Button>(R.id.btnClearHistory).performClick()
        // The click empties the adapter at once, and the stored history is emptied as well.
        assertEquals(0, recycler.adapter!!.itemCount)
        assertTrue(HistoryStorage.load(app).isEmpty())
    }

    /** J33: search finds channels, movies and series by name; a series result opens its info screen. */
    @Test
    fun searchFindsByNameAndOpensAResult() {
        val main = openHome(importXtreamPlaylist(), R.id.btnSearch)
        main.findViewById<View>(R.id.btnSearch).performClick()
        val screen = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // One letter matches every name that contains it. The expected results come in groups:
        // channels, then movies, then series.
        screen.findViewById<EditText>(R.id.editSearch).setText("e")
        val results = rows(screen.findViewById(R.id.recyclerResults))
        assertEquals(
            listOf("Deportes Uno TV", "La Persecución PELÍCULA", "Vecinos de Verano PELÍCULA", "El Faro SERIE"),
            results.map { "${it.findViewById<TextView>(R.id.txtName).text} ${it.findViewById<TextView>(R.id.txtType).text}" }
        )

        results.last().performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(SeriesInfoActivity::class.java.name, next.component?.className)
        // The series result passes its id as a String extra, not a number.
        assertEquals("301", next.getStringExtra("series_id"))
    }

    /** The intent a movie or channel screen sends to the player. */
    private fun playIntent(url: String, name: String, type: String) =
        Intent(app, PlayerActivity::class.java)
            .putExtra("url", url).putExtra("name", name).putExtra("content_type", type)

    /** Starts the home screen and waits until its stored data is loaded and [button] usable. */
    private fun openHome(intent: Intent, button: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        awaitUi("home's button usable") { main.findViewById<View>(button).isEnabled }
        return main
    }

    /** The rows a list shows once laid out. */
    private fun rows(recycler: RecyclerView): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so a list
        // longer than the screen would fail at the !!.
        return (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
    }
}

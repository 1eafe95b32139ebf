/*
 * Drives the movies, series, favourites and recommended screens under Robolectric, starting each
 * journey from a home screen built on an imported Xtream playlist. Each test chains small helpers.
 * home builds the main activity and waits for its movies button to enable. open clicks a button
 * and builds the activity that click started, started skips intents aimed at other screens, and
 * row waits until a RecyclerView has bound the requested position. Assertions read visible text
 * and the extras handed to the player or details screens, so the url and content_type checks pin
 * exactly what the player receives.
 */
package com.example.smart7seven

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoviesSeriesTest {

    /**
     * Root of every expected play URL; it is the same server the Xtream import stores, so play
     * links are the server followed by /movie or /series, the user, the password and the id.
     */
    private val base = "http://127.0.0.1:18080"

    @Before
    fun setUp() = resetApp()

    /** J24: categories fill the grid and the preview panel; Play plays the movie, More info opens its details. */
    @Test
    fun moviesBrowserShowsACategoryAndPlaysItsMovie() {
        // With no selection yet, the browser already shows its first category and that category's
        // first movie in the preview panel.
        val movies = open(home(), R.id.btnMovies, MoviesActivity::class.java)
        assertEquals("ACCIÓN", movies.text(R.id.txtSectionTitle))
        assertEquals("La Persecución", movies.text(R.id.txtSelectedName))

        // Position 1 is the second category; the test waits on the section title before it reads
        // the grid, so the grid is checked only after the switch has shown.
        row(movies, R.id.recyclerMovieCategories, 1).performClick()
        awaitUi { movies.text(R.id.txtSectionTitle) == "COMEDIA" }
        assertEquals(1, movies.findViewById<RecyclerView>(R.id.recyclerMovies).adapter!!.itemCount)
        assertEquals("Vecinos de Verano", movies.text(R.id.txtSelectedName))
        // The meta line is matched exactly, including the four spaces between its fields, so any
        // change to its format fails here.
        assertEquals("Año: 2019    Duración: 01:32:00    Género: Comedia", movies.text(R.id.txtSelectedMeta))

        movies.findViewById<View>(R.id.btnPlay).performClick()
        // Play uses the selected movie, 202 after the category switch, as the file name of the
        // URL, and marks the content as a movie.
        assertPlays(started(movies, PlayerActivity::class.java), "$base/movie/demo/demo1234/202.mp4", "movie")
        movies.findViewById<View>(R.id.btnMoreInfo).performClick()
        // More info passes the id as a String extra, not a number.
        assertEquals("202", started(movies, MovieDetailsActivity::class.java).getStringExtra("movie_id"))
    }

    /** J25: the details screen, opened from the movies browser, plays, keeps a favourite and shows more info. */
    @Test
    fun movieDetailsPlaysAndTogglesTheFavourite() {
        val movies = open(home(), R.id.btnMovies, MoviesActivity::class.java)
        // No category is clicked, so the details screen opens for the default movie, 201.
        val details = open(movies, R.id.btnMoreInfo, MovieDetailsActivity::class.java)
        assertEquals("La Persecución (2021)", details.text(R.id.txtMovieTitle))

        details.findViewById<View>(R.id.btnFavoriteMovie).performClick()
        // The favourite button both relabels itself and saves the id list at once, with no extra
        // step.
        assertEquals("♥  FAVORITO", details.text(R.id.btnFavoriteMovie))
        assertEquals(listOf("201"), FavoriteMovieStorage.load(details))

        details.findViewById<View>(R.id.btnMoreInfoMovie).performClick()
        // Here More info moves focus to the plot scroll instead of starting a screen.
        assertTrue(details.findViewById<View>(R.id.moviePlotScroll).hasFocus())
        details.findViewById<View>(R.id.btnPlayMovie).performClick()
        assertPlays(started(details, PlayerActivity::class.java), "$base/movie/demo/demo1234/201.mp4", "movie")
    }

    /** J26: the favourite movies screen lists the stored favourites; the D-pad moves between rows; a row plays. */
    @Test
    fun favouriteMoviesListAndPlay() {
        // Favourites are stored before any screen is built, so the favourites screen reads them
        // when it is created; the order 201 then 202 is the row order checked below.
        FavoriteMovieStorage.save(RuntimeEnvironment.getApplication(), listOf("201", "202"))
        val home = home()
        home.findViewById<View>(R.id.btnFavMovies).performClick()
        // The window has focus, as on a device, so that the remote's keys reach it
        val favourites = Robolectric.buildActivity(
            FavoriteMoviesActivity::class.java, started(home, FavoriteMoviesActivity::class.java)
        ).setup().windowFocusChanged(true).get()

        // The counter is upper case and uses the plural form for two movies.
        assertEquals("2 PELÍCULAS", favourites.text(R.id.txtMovieCounter))
        assertEquals("La Persecución (2021)", favourites.text(R.id.txtSelectedName))
        // Focus is placed on row 0 so the key press below starts from a known row.
        row(favourites, R.id.recyclerMovies, 0).requestFocus()
        favourites.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(row(favourites, R.id.recyclerMovies, 1).hasFocus())
        // Moving focus alone updates the preview panel, with no click needed.
        assertEquals("Vecinos de Verano (2019)", favourites.text(R.id.txtSelectedName))
        // This screen's meta format differs from the browser's: bullet-separated and with the
        // rating, e.g. 6.5.
        assertEquals("Comedia  •  2019  •  01:32:00  •  ⭐ 6.5", favourites.text(R.id.txtSelectedMeta))
        favourites.key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(row(favourites, R.id.recyclerMovies, 0).hasFocus())

        // A click on a favourite row plays it directly rather than opening its details.
        row(favourites, R.id.recyclerMovies, 1).performClick()
        assertPlays(started(favourites, PlayerActivity::class.java), "$base/movie/demo/demo1234/202.mp4", "movie")
    }

    /** J27: the series browser lists a category, previews get_series_info, keeps a favourite and opens the series. */
    @Test
    fun seriesBrowserPreviewsFavouritesAndOpens() {
        val series = open(home(), R.id.btnSeries, SeriesActivity::class.java)
        // The browser starts on the DRAMAS category, which holds 2 series.
        assertEquals("DRAMAS", series.text(R.id.txtCategoryName))
        assertEquals("2 series", series.text(R.id.txtSeriesCount))

        // The plot comes from get_series_info, which loads after the list is shown, so the test
        // waits for it before checking the rest of the panel.
        awaitUi { series.text(R.id.txtSelectedPlot) == "Una familia cuida un faro en la costa." }
        assertEquals("El Faro", series.text(R.id.txtSelectedName))
        // Series meta has no "Año:" label and gives the duration in minutes.
        assertEquals("2020    Duración: 45 min    Género: Drama", series.text(R.id.txtSelectedMeta))

        series.findViewById<View>(R.id.btnFavorite).performClick()
        assertEquals("★  FAVORITO", series.text(R.id.btnFavorite))
        // Series favourites are kept as a set of Int ids, unlike movie favourites, which are a
        // list of Strings.
        assertEquals(setOf(301), FavoriteSeriesStorage.load(series))

        series.findViewById<View>(R.id.btnPlay).performClick()
        // Play on the series browser opens the series screen rather than the player.
        assertEquals("301", started(series, SeriesInfoActivity::class.java).getStringExtra("series_id"))
    }

    /** J28: the series screen shows seasons and episodes from get_series_info; an episode plays. */
    @Test
    fun seriesInfoListsSeasonsAndPlaysAnEpisode() {
        // home() is called only so the playlist is imported; the series screen is then built
        // straight from an intent carrying series_id 301.
        home()
        val intent = Intent(RuntimeEnvironment.getApplication(), SeriesInfoActivity::class.java)
            .putExtra("series_id", "301")
        val info = Robolectric.buildActivity(SeriesInfoActivity::class.java, intent).setup().get()
        val seasons = info.findViewById<LinearLayout>(R.id.containerSeasons)
        // Season labels are added as child views once the info arrives, so the test waits for both
        // before reading them.
        awaitUi { seasons.childCount == 2 }
        assertEquals("El Faro", info.text(R.id.txtTitle))
        // Child 1 is the second season, labelled TEMP. 2.
        assertEquals("TEMP. 2", (seasons.getChildAt(1) as TextView).text.toString())

        // Picking a season fills the episode list, whose first row is then awaited.
        seasons.getChildAt(1).performClick()
        val episode = row(info, R.id.recyclerEpisodes, 0)
        assertEquals("Episodio 1  ·  El Faro - T2 E1", episode.findViewById<TextView>(R.id.txtEpisode).text.toString())
        episode.performClick()
        // Episodes play from the /series path, with their own id (3021) and content_type
        // "episode".
        assertPlays(started(info, PlayerActivity::class.java), "$base/series/demo/demo1234/3021.mp4", "episode")
    }

    /** J29: the favourite series screen loads the details of a stored favourite; play opens the series. */
    @Test
    fun favouriteSeriesLoadsDetailsAndOpens() {
        // The id is added to the in-memory set and then saved; save takes only a context, so it
        // writes the repository's current set.
        FavoriteSeriesRepository.favorites.add(302)
        FavoriteSeriesStorage.save(RuntimeEnvironment.getApplication())
        val favourites = open(home(), R.id.btnFavSeries, FavoriteSeriesActivity::class.java)
        assertEquals("1 SERIE", favourites.text(R.id.txtSeriesCounter))

        // The meta line shows a loading message until the details of the stored favourite arrive.
        awaitUi { favourites.text(R.id.txtSelectedMeta) != "Cargando información..." }
        assertEquals("Drama  •  2022  •  50 min", favourites.text(R.id.txtSelectedMeta))
        assertEquals("Médicos de guardia en un hospital pequeño.", favourites.text(R.id.txtSelectedPlot))

        favourites.findViewById<View>(R.id.btnPlaySeries).performClick()
        assertEquals("302", started(favourites, SeriesInfoActivity::class.java).getStringExtra("series_id"))
    }

    /** J30: the banner rotates through trending movies; Play and Favourite act on it; rows fill; a series opens. */
    @Test
    fun recommendedRotatesTheBannerAndPlays() {
        val recommended = open(home(), R.id.btnRecommended, RecommendedActivity::class.java)
        // The banner starts on 202 and waits for it to load; both rows hold 2 items.
        awaitUi { recommended.text(R.id.txtBannerTitle) == "Vecinos de Verano" }
        assertEquals(2, recommended.findViewById<RecyclerView>(R.id.recyclerTrending).adapter!!.itemCount)
        assertEquals(2, recommended.findViewById<RecyclerView>(R.id.recyclerRecommendedMovies).adapter!!.itemCount)

        // Advancing the main looper by 8 seconds lets the banner rotate to its next trending
        // movie, 201.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        awaitUi { recommended.text(R.id.txtBannerTitle) == "La Persecución" }
        // Favourite and Play act on the banner as it is now, so both use 201, not the first movie
        // shown.
        recommended.findViewById<View>(R.id.btnFavoriteBanner).performClick()
        assertEquals(listOf("201"), FavoriteMovieStorage.load(recommended))
        recommended.findViewById<View>(R.id.btnPlayBanner).performClick()
        assertPlays(started(recommended, PlayerActivity::class.java), "$base/movie/demo/demo1234/201.mp4", "movie")

        // The first recommended series row opens the series screen for 302.
        row(recommended, R.id.recyclerRecommendedSeries, 0).performClick()
        assertEquals("302", started(recommended, SeriesInfoActivity::class.java).getStringExtra("series_id"))
    }

    /** The home screen after an Xtream import, once its stored data has loaded. */
    private fun home(): MainActivity {
        // Built with the import result as its intent; the movies button is enabled only once
        // stored data has loaded, so waiting on it keeps later clicks from hitting a disabled
        // button.
        val main = Robolectric.buildActivity(MainActivity::class.java, importXtreamPlaylist()).setup().get()
        awaitUi { main.findViewById<View>(R.id.btnMovies).isEnabled }
        return main
    }

    /** Presses [buttonId] on [from] and builds the screen it starts. */
    private fun <T : Activity> open(from: Activity, buttonId: Int, screen: Class<T>): T {
        // The click must come first, since the built screen's intent is whichever one the click
        // started.
        from.findViewById<View>(buttonId).performClick()
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get()
    }

    /** The next intent [from] starts for [screen]; others started meanwhile (the panel's import) are skipped. */
    private fun started(from: Activity, screen: Class<*>): Intent {
        // The loop has no limit of its own; it relies on awaitStarted to end the wait when no
        // further intent comes.
        while (true) {
            val next = awaitStarted(from)
            // Screens are matched by the component's class name; an intent with no component never
            // matches and is skipped.
            if (next.component?.className == screen.name) return next
        }
    }

    /**
     * A play is checked only through the extras the player reads: the stream URL and its content
     * type.
     */
    private fun assertPlays(intent: Intent, url: String, type: String) {
        assertEquals(url, intent.getStringExtra("url"))
        assertEquals(type, intent.getStringExtra("content_type"))
    }

    /** The laid-out row at [position] of the list [listId]. */
    private fun row(activity: Activity, listId: Int, position: Int): View {
        val list = activity.findViewById<RecyclerView>(listId)
        // findViewHolderForAdapterPosition returns null until that row is bound and laid out,
        // hence the wait before the non-null read below.
        awaitUi { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads a TextView's text as a String, so assertions compare plain text.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A remote's key, through the window's input stages, which move focus when no view takes it. */
    private fun Activity.key(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
        // Each of the down and up events goes to the view root rather than a single view, so focus
        // search runs as on a device; 300 ms of looper time then lets the focus move and the panel
        // update before the next event.
        window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(it, code))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }
}

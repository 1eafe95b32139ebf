package com.example.smart7seven

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper (its clock too) until [activity] starts another screen, work done on other
 * threads included.
 */
fun awaitStarted(activity: Activity, timeoutMs: Long = 20_000): Intent {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        shadowOf(activity).nextStartedActivity?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("${activity.javaClass.simpleName} started no screen")
}

/**
 * Logs in to the Xtream stand-in through XtreamLoginActivity, as a user does, and waits for the
 * import; returns the intent of the screen it opens (MainActivity).
 */
fun importXtreamPlaylist(name: String = "Demo", password: String = "demo1234"): Intent {
    stubs.StandIns.start()
    val login = Robolectric.buildActivity(XtreamLoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etPlaylistName).setText(name)
    login.findViewById<EditText>(R.id.etServer).setText(stubs.StandIns.XTREAM_URL + "/")
    login.findViewById<EditText>(R.id.etUsername).setText("demo")
    login.findViewById<EditText>(R.id.etPassword).setText(password)
    login.findViewById<Button>(R.id.btnConnect).performClick()
    return awaitStarted(login, 60_000)
}

/**
 * Robolectric clears the app's files and preferences between tests, but the repositories are
 * process-wide objects: empty them so that each test starts as a fresh launch does.
 */
fun resetApp() {
    PlaylistRepository.clearAll()
    ChannelRepository.channels.clear()
    ChannelRepository.currentChannel = null
    CategoryRepository.categories.clear()
    MovieRepository.movies.clear()
    MovieCategoryRepository.categories.clear()
    SeriesRepository.series.clear()
    SeriesCategoryRepository.categories.clear()
    FavoriteRepository.favorites.clear()
    FavoriteMovieRepository.favorites.clear()
    FavoriteSeriesRepository.favorites.clear()
    ContinueRepository.items.clear()
    HistoryRepository.items.clear()
    SharedPlayerManager.release()
}

/*
 * Helpers for Robolectric tests that idle the main looper in 50 ms steps, between short real
 * sleeps, until a condition holds, so screens and their background work can finish: awaitUi fails
 * on timeout and awaitStarted catches the next screen an activity opens. importXtreamPlaylist
 * fills in and submits the login screen against the local Xtream server of StandIns, and resetApp
 * empties the process-wide repositories and releases the shared player.
 */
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
 * Runs the main looper and its clock until [done] holds, work on other threads included; false when
 * [timeoutMs] passes first.
 */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    // The deadline is wall-clock time, while idleFor moves only the looper clock, so each round
    // costs about 20 ms of real time plus the idle itself.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** As [idleUntil], failing the test when [what] is not reached in time. */
fun awaitUi(what: String = "condition", timeoutMs: Long = 20_000, done: () -> Boolean) {
    if (!idleUntil(timeoutMs, done)) throw AssertionError("Timed out waiting for $what")
}

/** Runs the main looper until [activity] starts another screen; returns its intent. */
fun awaitStarted(activity: Activity, timeoutMs: Long = 20_000): Intent {
    var started: Intent? = null
    awaitUi("${activity.javaClass.simpleName} to start a screen", timeoutMs) {
        // nextStartedActivity removes the intent from the shadow's queue, so it has to be kept
        // here when it is read.
        started = shadowOf(activity).nextStartedActivity
        started != null
    }
    // awaitUi throws on timeout, so started is non-null whenever this line runs.
    return started!!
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
    // Waits up to 60000 ms, three times the default, before failing with "Timed out waiting for
    // XtreamLoginActivity to start a screen".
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

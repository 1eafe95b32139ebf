/*
 * Shows a two-pane series browser for D-pad navigation: a category list drives a grid of series
 * filtered from SeriesRepository, and focusing a grid cell fills a preview panel whose details are
 * then fetched from an Xtream server on a background thread. Focus is steered by hand: entering
 * the grid blocks the category list, moving left from the grid unlocks it, and moving left from an
 * action button returns to the last focused cell. The fields currentCategoryId, currentSeries,
 * selectedSeries and lastFocusedSeriesPosition are shared by these paths, and late network results
 * are dropped unless selectedSeries still matches.
 */
package com.example.smart7seven

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import org.json.JSONObject

class SeriesActivity : FragmentActivity() {

    private lateinit var recyclerCategories: RecyclerView
    private lateinit var recyclerSeries: RecyclerView

    private lateinit var txtCategoryName: TextView
    private lateinit var txtSeriesCount: TextView

    private lateinit var imgSelectedCover: ImageView
    private lateinit var txtSelectedName: TextView
    private lateinit var txtSelectedCategory: TextView
    private lateinit var txtSelectedMeta: TextView
    private lateinit var txtSelectedRating: TextView
    private lateinit var txtSelectedPlot: TextView

    private lateinit var btnPlay: TextView
    private lateinit var btnTrailer: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var btnMoreInfo: TextView

    /**
     * Null until the first showCategory call; showCategory compares against it to skip reloading
     * the same category, and unlockCategoriesAndFocusCurrent uses it to find the row to focus.
     */
    private var currentCategoryId: String? = null
    /**
     * Series whose details are shown and which the action buttons act on; background callbacks
     * compare its id to decide whether their result is still wanted.
     */
    private var selectedSeries: Series? = null
    /**
     * Filtered list backing the grid, used to turn a focused item back into its index by seriesId.
     */
    private var currentSeries: List<Series> = emptyList()
    /**
     * Grid index that focus returns to; reset to 0 on each category change and clamped into range
     * before use.
     */
    private var lastFocusedSeriesPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        setContentView(R.layout.activity_series)

        recyclerCategories = findViewById(R.id.recyclerSeriesCategories)
        recyclerSeries = findViewById(R.id.recyclerSeries)

        txtCategoryName = findViewById(R.id.txtCategoryName)
        txtSeriesCount = findViewById(R.id.txtSeriesCount)

        imgSelectedCover = findViewById(R.id.imgSelectedCover)
        txtSelectedName = findViewById(R.id.txtSelectedName)
        txtSelectedCategory = findViewById(R.id.txtSelectedCategory)
        txtSelectedMeta = findViewById(R.id.txtSelectedMeta)
        txtSelectedRating = findViewById(R.id.txtSelectedRating)
        txtSelectedPlot = findViewById(R.id.txtSelectedPlot)

        btnPlay = findViewById(R.id.btnPlay)
        btnTrailer = findViewById(R.id.btnTrailer)
        btnFavorite = findViewById(R.id.btnFavorite)
        btnMoreInfo = findViewById(R.id.btnMoreInfo)

        btnPlay.setOnClickListener { openSelectedSeries() }
        btnMoreInfo.setOnClickListener { openSelectedSeries() }
        btnTrailer.setOnClickListener { openSelectedSeries() }
        val actionButtons = listOf<View>(
            btnPlay,
            btnTrailer,
            btnFavorite,
            btnMoreInfo
        )

        // Only a DPAD_LEFT key-down is consumed here, sending focus back to the grid; every other
        // key or key-up returns false so default handling still applies, and returning true stops
        // the default focus search from also moving focus.
        for (actionButton: View in actionButtons) {
            actionButton.setOnKeyListener { _: View, keyCode: Int, event: KeyEvent ->
               if (event.action != KeyEvent.ACTION_DOWN) {
                    return@setOnKeyListener false
               }

               if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                    return@setOnKeyListener false
               }

                restoreSeriesFocus()
                true
            }
        }

        // Replaces the in-memory favorites with the stored set each time the screen is created, so
        // the toggle below starts from saved state.
        FavoriteSeriesRepository.favorites.clear()
        FavoriteSeriesRepository.favorites.addAll(
            FavoriteSeriesStorage.load(this)
        )

        btnFavorite.setOnClickListener {

            val series = selectedSeries ?: return@setOnClickListener
            // Favorites are kept as integers, so a seriesId that does not parse, such as one
            // containing letters, cannot be toggled and shows a toast instead.
            val seriesId = series.seriesId.toIntOrNull()

            if (seriesId == null) {
                Toast.makeText(
                    this,
                    "No se puede identificar esta serie",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // Toggle: an id already present is removed, otherwise added; the whole set is then
            // saved before the button label is refreshed.
            if (FavoriteSeriesRepository.favorites.contains(seriesId)) {
                FavoriteSeriesRepository.favorites.remove(seriesId)
            } else {
                FavoriteSeriesRepository.favorites.add(seriesId)
            }

            FavoriteSeriesStorage.save(this)

            updateFavoriteButton()
        }

        recyclerCategories.layoutManager = LinearLayoutManager(this)
        // Column count is fixed once from the screen width at creation time.
        recyclerSeries.layoutManager = GridLayoutManager(
            this,
            calculateSpanCount()
        )
        // Item animators are turned off on both lists.
        recyclerSeries.itemAnimator = null
        recyclerCategories.itemAnimator = null

        val categories: List<SeriesCategory> =
            SeriesCategoryRepository.categories

        val categoryAdapter =
            SeriesCategoryAdapter(
                categories = categories,
                onCategorySelected = { category: SeriesCategory ->
                    showCategory(
                        category.categoryId,
                        category.categoryName
                    )
                }
            )

        recyclerCategories.adapter = categoryAdapter

        // With no categories nothing is shown and no row receives initial focus.
        if (categories.isNotEmpty()) {

            val firstCategory =
                categories.first()

            showCategory(
                categoryId = firstCategory.categoryId,
                categoryName = firstCategory.categoryName
            )

            // Posted so the first row's view holder exists after layout; requesting focus directly
            // here would find no holder and do nothing.
            recyclerCategories.post {

                recyclerCategories
                    .findViewHolderForAdapterPosition(0)
                    ?.itemView
                    ?.requestFocus()
            }
        }
    }

    /**
     * Makes the category list and its rows unable to take focus, so D-pad moves inside the grid
     * cannot jump into it; only unlockCategoriesAndFocusCurrent reverses this.
     */
    private fun lockCategoriesWhileBrowsingSeries() {

        recyclerCategories.isFocusable = false
        recyclerCategories.descendantFocusability =
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Restores focus to the row of the category now shown; onMoveLeft from the grid calls this.
     */
    private fun unlockCategoriesAndFocusCurrent() {

        recyclerCategories.descendantFocusability =
            ViewGroup.FOCUS_AFTER_DESCENDANTS

        recyclerCategories.isFocusable = true

        val categories = SeriesCategoryRepository.categories

        // indexOfFirst gives -1 when no category matches, for example while currentCategoryId is
        // still null, and coerceAtLeast turns that into row 0.
        val currentCategoryPosition = categories
            .indexOfFirst { category ->
                category.categoryId == currentCategoryId
            }
            .coerceAtLeast(0)

        recyclerCategories.scrollToPosition(currentCategoryPosition)

        // Posted so the scroll has been laid out before the holder is looked up.
        recyclerCategories.post {
            val holder = recyclerCategories
                .findViewHolderForAdapterPosition(currentCategoryPosition)

            holder?.itemView?.requestFocus()
        }
    }

    /**
     * Called when DPAD_LEFT is pressed on an action button; moves focus back to the remembered
     * grid cell and re-locks the category list.
     */
    private fun restoreSeriesFocus() {

        // Returning early matters: with an empty list lastIndex is -1, and coerceIn(0, -1) would
        // throw because the maximum is below the minimum.
        if (currentSeries.isEmpty()) {
            return
        }

        // Clamps a stale index into the current list, for example 12 with 5 items becomes 4.
        val targetPosition = lastFocusedSeriesPosition.coerceIn(
            0,
            currentSeries.lastIndex
        )

        lockCategoriesWhileBrowsingSeries()

        recyclerSeries.scrollToPosition(targetPosition)

        recyclerSeries.post {

            val holder = recyclerSeries
                .findViewHolderForAdapterPosition(targetPosition)

            // If the target cell is not yet bound one frame after scrolling, the lookup is retried
            // once on the next frame; if it still fails, focus is left where it is.
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                recyclerSeries.post {
                    recyclerSeries
                        .findViewHolderForAdapterPosition(targetPosition)
                        ?.itemView
                        ?.requestFocus()
                }
            }
        }
    }

    /**
     * A missing selection or a non-numeric id both show the empty-star label; isSelected mirrors
     * the same state on the view.
     */
    private fun updateFavoriteButton() {

        val seriesId =
            selectedSeries?.seriesId?.toIntOrNull()

        val isFavorite =
            seriesId != null &&
                    FavoriteSeriesRepository.favorites.contains(seriesId)

        btnFavorite.text =
            if (isFavorite) {
                "★  FAVORITO"
            } else {
                "☆  FAVORITO"
            }

        btnFavorite.isSelected = isFavorite
    }

    /**
     * Switches the grid to one category; repeated calls with the current id return at once, so
     * reselecting a category keeps the grid and the remembered position.
     */
    private fun showCategory(
        categoryId: String,
        categoryName: String
    ) {

        if (currentCategoryId == categoryId) return

        currentCategoryId = categoryId
        lastFocusedSeriesPosition = 0

        // Filters on every call, so the count text and grid always reflect SeriesRepository at the
        // time of selection.
        val series =
            SeriesRepository.series.filter { item ->
                item.categoryId == categoryId
            }

        currentSeries = series

        txtCategoryName.text =
            categoryName.uppercase()

        txtSeriesCount.text =
            "${series.size} series"

        // The adapter is built in a posted task, so by then the screen may be closing or another
        // category may have been chosen; both cases drop this work so an older category cannot
        // replace a newer one.
        recyclerSeries.post {

            if (isFinishing || isDestroyed) return@post
            if (currentCategoryId != categoryId) return@post

            val seriesAdapter =
                SeriesAdapter(
                    series = series,

                    onFocus = { selected ->
                        val selectedPosition = currentSeries.indexOfFirst { item ->
                            item.seriesId == selected.seriesId
                        }

                        if (selectedPosition >= 0) {
                            // Index is found by seriesId in currentSeries; if no item matches, the
                            // previous position is kept.
                            lastFocusedSeriesPosition = selectedPosition
                        }

                        lockCategoriesWhileBrowsingSeries()
                        showSeriesPreview(
                            series = selected,
                            categoryName = categoryName
                        )
                    },

                    onClick = { selected ->
                        val selectedPosition = currentSeries.indexOfFirst { item ->
                            item.seriesId == selected.seriesId
                        }

                        if (selectedPosition >= 0) {
                            // Clicking records the position and selection, then moves focus to
                            // Play so the action row can be used.
                            lastFocusedSeriesPosition = selectedPosition
                        }

                        selectedSeries = selected
                        btnPlay.requestFocus()
                    },

                    onMoveLeft = {
                        unlockCategoriesAndFocusCurrent()
                    },

                    onMoveRight = { position ->
                        lastFocusedSeriesPosition = position
                        btnPlay.requestFocus()
                    }
                )

            recyclerSeries.adapter = seriesAdapter
            // Each new category starts at the top, and the first series is previewed without
            // waiting for focus.
            recyclerSeries.scrollToPosition(0)

            if (series.isNotEmpty()) {

                showSeriesPreview(
                    series = series.first(),
                    categoryName = categoryName
                )

            } else {

                // An empty category clears the selection first, so the favorite button and action
                // buttons have no series to act on.
                selectedSeries = null
                updateFavoriteButton()

                imgSelectedCover.setImageDrawable(null)

                txtSelectedName.text =
                    "Sin series"

                txtSelectedCategory.text =
                    categoryName

                txtSelectedMeta.text = ""
                txtSelectedRating.text = ""
                txtSelectedPlot.text = ""
            }
        }
    }

    /**
     * Shows the fields already known for the series at once, with a loading message, then asks
     * loadSeriesPreviewInfo to replace them with server details.
     */
    private fun showSeriesPreview(
        series: Series,
        categoryName: String
    ) {

        selectedSeries = series
        updateFavoriteButton()

        txtSelectedName.text =
            series.name

        txtSelectedCategory.text =
            categoryName

        txtSelectedMeta.text =
            "Cargando información..."

        txtSelectedRating.text = ""
        txtSelectedPlot.text = ""

        imgSelectedCover.load(series.cover) {
            crossfade(true)
        }

        loadSeriesPreviewInfo(
            series = series,
            categoryName = categoryName
        )
    }

    private fun loadSeriesPreviewInfo(
        series: Series,
        categoryName: String
    ) {

        // The playlist chosen by id is used when one is set; otherwise the first playlist whose
        // type is Xtream, ignoring case. If an id is set but matches nothing, the result is null.
        val selectedPlaylistId =
            PlaylistRepository.selectedPlaylistId

        val selectedPlaylist =
            if (selectedPlaylistId.isNotBlank()) {

                PlaylistRepository.playlists
                    .firstOrNull { playlist ->
                        playlist.id == selectedPlaylistId
                    }

            } else {

                PlaylistRepository.playlists
                    .firstOrNull { playlist ->
                        playlist.type.equals(
                            "Xtream",
                            ignoreCase = true
                        )
                    }
            }

        val prefs =
            getSharedPreferences(
                "xtream",
                MODE_PRIVATE
            )

        val server =
            selectedPlaylist
                ?.server
                ?.trimEnd('/')
                ?.takeIf { it.isNotBlank() }
                ?: prefs.getString(
                    "server",
                    ""
                )
                    ?.trimEnd('/')
                ?: ""

        val username =
            selectedPlaylist
                ?.username
                ?.takeIf { it.isNotBlank() }
                ?: prefs.getString(
                    "username",
                    ""
                )
                    .orEmpty()

        val password =
            selectedPlaylist
                ?.password
                ?.takeIf { it.isNotBlank() }
                ?: prefs.getString(
                    "password",
                    ""
                )
                    .orEmpty()

        // Without all three values no request is made and the panel shows that extended
        // information is unavailable.
        if (
            server.isBlank() ||
            username.isBlank() ||
            password.isBlank()
        ) {
            txtSelectedMeta.text = ""
            txtSelectedPlot.text =
                "Información ampliada no disponible."

            return
        }

        // Captured before the thread starts so every callback can compare it against whatever is
        // selected when it runs.
        val seriesId = series.seriesId

        // The request runs off the main thread; every view update goes through runOnUiThread and
        // first checks that the same series is still selected, so a slow response for an earlier
        // cell cannot overwrite the current one.
        Thread {
            try {
                val response =
                    XtreamApi.getSeriesInfo(
                        server = server,
                        username = username,
                        password = password,
                        seriesId = seriesId
                    )

                if (response.isNullOrBlank()) {

                    runOnUiThread {

                        if (selectedSeries?.seriesId != seriesId) {
                            return@runOnUiThread
                        }

                        txtSelectedMeta.text = ""
                        txtSelectedRating.text = ""
                        txtSelectedPlot.text =
                            "Sin descripción disponible."
                    }

                    return@Thread
                }

                val root =
                    JSONObject(response)

                val info =
                    root.optJSONObject("info")

                // Each field falls back to the series' own data or a fixed text when the info
                // object is missing or the value is blank.
                val title =
                    info
                        ?.optString("name")
                        ?.takeIf(String::isNotBlank)
                        ?: series.name

                val plot =
                    info
                        ?.optString("plot")
                        ?.takeIf(String::isNotBlank)
                        ?: "Sin descripción disponible."

                val cover =
                    info
                        ?.optString("cover")
                        ?.takeIf(String::isNotBlank)
                        ?: series.cover

                val genre =
                    info
                        ?.optString("genre")
                        ?.takeIf(String::isNotBlank)
                        .orEmpty()

                // A rating of "0" is treated as absent, so nothing is shown for it.
                val rating =
                    info
                        ?.optString("rating")
                        ?.takeIf {
                            it.isNotBlank() && it != "0"
                        }
                        ?: info
                            ?.optString("")
                            ?.takeIf {
                                it.isNotBlank() && it != "0"
                            }
                        ?: ""

                // Date values are cut to their first four characters, so "2019-05-03" gives
                // "2019"; the year field is used as it stands.
                val year =
                    info
                        ?.optString("releaseDate")
                        ?.takeIf(String::isNotBlank)
                        ?.take(4)
                        ?: info
                            ?.optString("release_date")
                            ?.takeIf(String::isNotBlank)
                            ?.take(4)
                        ?: info
                            ?.optString("year")
                            ?.takeIf(String::isNotBlank)
                        .orEmpty()

                val duration =
                    info
                        ?.optString("episode_run_time")
                        ?.takeIf(String::isNotBlank)
                        ?: info
                            ?.optString("duration")
                            ?.takeIf(String::isNotBlank)
                        .orEmpty()

                // Parts are kept in year, duration, genre order and joined with four spaces,
                // skipping blanks; a duration of only digits gets " min", so "45" shows "Duración:
                // 45 min" while "45m" stays "Duración: 45m".
                val meta =
                    buildList {

                        if (year.isNotBlank()) {
                            add(year)
                        }

                        if (duration.isNotBlank()) {
                            add(
                                if (duration.all(Char::isDigit)) {
                                    "Duración: $duration min"
                                } else {
                                    "Duración: $duration"
                                }
                            )
                        }

                        if (genre.isNotBlank()) {
                            add("Género: $genre")
                        }
                    }
                        .joinToString("    ")

                runOnUiThread {

                    if (selectedSeries?.seriesId != seriesId) {
                        return@runOnUiThread
                    }

                    txtSelectedName.text = title

                    txtSelectedCategory.text = categoryName

                    txtSelectedMeta.text = meta

                    txtSelectedRating.text =
                        if (rating.isNotBlank()) {
                            "Valoración: ★ $rating"
                        } else {
                            ""
                        }

                    txtSelectedPlot.text = plot

                    // The cover is reloaded only when a non-blank value was found, leaving the
                    // image already shown otherwise.
                    if (cover.isNotBlank()) {

                        imgSelectedCover.load(cover) {
                            crossfade(true)
                        }
                    }
                }

            } catch (e: Exception) {

                // Any failure, including JSON parsing of a non-JSON body, is logged and shown as
                // no description for the still-selected series.
                Log.e(
                    "SERIES_PREVIEW",
                    "No se pudo cargar la información de la serie",
                    e
                )

                runOnUiThread {

                    if (selectedSeries?.seriesId != seriesId) {
                        return@runOnUiThread
                    }

                    txtSelectedMeta.text = ""
                    txtSelectedRating.text = ""
                    txtSelectedPlot.text =
                        "Sin descripción disponible."
                }
            }
        }.start()
    }

    /**
     * Does nothing while no series is selected; otherwise opens SeriesInfoActivity with the id as
     * the "series_id" extra.
     */
    private fun openSelectedSeries() {

        val series = selectedSeries ?: return

        val intent =
            Intent(
                this,
                SeriesInfoActivity::class.java
            )

        intent.putExtra(
            "series_id",
            series.seriesId
        )

        startActivity(intent)
    }

    /**
     * Converts the width in pixels to dp, for example 1920 px at density 2.0 is 960 dp and gives 6
     * columns, while 1280 px at density 2.0 is 640 dp and gives 4.
     */
    private fun calculateSpanCount(): Int {

        val screenWidthDp =
            resources.displayMetrics.widthPixels /
                    resources.displayMetrics.density

        return when {
            screenWidthDp >= 900 -> 6
            screenWidthDp >= 650 -> 5
            screenWidthDp >= 520 -> 4
            else -> 3
        }
    }
}

/*
 * Runs a D-pad driven movie browser with a category list, a movie grid and a detail panel for the
 * selected movie. Choosing a category filters MovieRepository.movies into currentMovies, hands
 * that list to the grid adapter and shows its first movie in the panel. Focusing a grid item
 * records its index and updates the panel. While the grid has focus the category list is locked,
 * and the adapter's onMoveLeft unlocks it and focuses the current category row. Pressing left on
 * Play or More Info returns focus to the last grid item, and those buttons act on selectedMovie.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import java.util.Locale

class MoviesActivity : FragmentActivity() {

    private lateinit var recyclerCategories: RecyclerView
    private lateinit var recyclerMovies: RecyclerView

    private lateinit var txtSectionTitle: TextView
    private lateinit var txtCount: TextView

    private lateinit var imgSelectedCover: ImageView
    private lateinit var txtSelectedName: TextView
    private lateinit var txtSelectedCategory: TextView
    private lateinit var txtSelectedMeta: TextView
    private lateinit var txtSelectedRating: TextView
    private lateinit var txtSelectedPlot: TextView

    private lateinit var movieAdapter: MovieAdapter
    private lateinit var movieCategoryAdapter: MovieCategoryAdapter

    /**
     * The Play and More Info buttons read this value, and it is null while the current category
     * has no movies.
     */
    private var selectedMovie: Movie? = null
    /**
     * Lets showCategory ignore a repeated pick of the same category, and lets the unlock step find
     * the matching category row.
     */
    private var currentCategoryId: String? = null
    /**
     * Index into currentMovies, not into the full repository list. It is reset to 0 whenever the
     * category changes.
     */
    private var lastFocusedMoviePosition: Int = 0
        /**
         * Holds the same filtered list passed to the adapter, so indexes found here match grid
         * positions.
         */
        private var currentMovies: List<Movie> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        recyclerCategories = findViewById(R.id.recyclerMovieCategories)
        recyclerMovies = findViewById(R.id.recyclerMovies)

        txtSectionTitle = findViewById(R.id.txtSectionTitle)
        txtCount = findViewById(R.id.txtMovieCount)

        imgSelectedCover = findViewById(R.id.imgSelectedCover)
        txtSelectedName = findViewById(R.id.txtSelectedName)
        txtSelectedCategory = findViewById(R.id.txtSelectedCategory)
        txtSelectedMeta = findViewById(R.id.txtSelectedMeta)
        txtSelectedRating = findViewById(R.id.txtSelectedRating)
        txtSelectedPlot = findViewById(R.id.txtSelectedPlot)

        // Counts every movie in the repository, not just the ones in the shown category.
        txtCount.text = "${MovieRepository.movies.size} películas"

        recyclerCategories.layoutManager = LinearLayoutManager(this)
        // The column count is computed once, here, from the screen width.
        recyclerMovies.layoutManager = GridLayoutManager(this, calculateSpanCount())

        // Without item animators, a replaced list shows at once with no change animations.
        recyclerCategories.itemAnimator = null
        recyclerMovies.itemAnimator = null
        recyclerMovies.setHasFixedSize(true)

movieAdapter = MovieAdapter(
    movies = emptyList(),

    onFocused = { movie ->
        lockCategoriesWhileBrowsingMovies()

        val index = currentMovies.indexOfFirst {
            // The index is looked up by streamId in the current list. If no match is found (-1),
            // the previous position is kept.
            it.streamId == movie.streamId
        }

        if (index >= 0) {
            lastFocusedMoviePosition = index
        }

        showSelected(movie)
    },

    onClicked = { movie ->
        showSelected(movie)
        focusPlayButton()
    },

    onMoveLeft = {
        unlockCategoriesAndFocusCurrent()
    }
)

recyclerMovies.adapter = movieAdapter

        val categories = MovieCategoryRepository.categories

        movieCategoryAdapter = MovieCategoryAdapter(categories) { category ->
            recyclerMovies.post {
                // The pick runs on the next frame and is dropped if the grid is in the middle of a
                // layout pass, so its data is not swapped during layout. A dropped pick is not
                // retried.
                if (!recyclerMovies.isComputingLayout) {
                    showCategory(category)
                }
            }
        }

        recyclerCategories.adapter = movieCategoryAdapter

        // With no categories the grid stays empty and selectedMovie stays null, so both buttons do
        // nothing.
        if (categories.isNotEmpty()) {
            showCategory(categories.first())
        }

        findViewById<View>(R.id.btnPlay).setOnClickListener {
            selectedMovie?.let {
                playMovie(it)
            }
        }

        findViewById<View>(R.id.btnMoreInfo).setOnClickListener {
            selectedMovie?.let {
                openMovie(it)
            }
        }
        
        val rightPanelButtons = listOf(
            findViewById<View>(R.id.btnPlay),
            findViewById<View>(R.id.btnMoreInfo)
        )

        // D-pad left from the detail panel returns focus to the movie grid
        rightPanelButtons.forEach { button ->
            button.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                ) {
                    restoreMovieFocus()
                    // Consuming the key stops the default focus search from also moving focus
                    // somewhere else.
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Focuses the grid item at the remembered position, clamped to the list. For example, a saved
     * 12 with 8 movies becomes 7. The view holder may not exist until the scroll is laid out, so
     * the lookup is posted. If it is still missing, one more frame is tried, and after that focus
     * is left where it was.
     */
    private fun restoreMovieFocus() {
        if (currentMovies.isEmpty()) return

        val position = lastFocusedMoviePosition
            .coerceIn(0, currentMovies.lastIndex)

        recyclerMovies.scrollToPosition(position)

        recyclerMovies.post {
            val holder = recyclerMovies.findViewHolderForAdapterPosition(position)

            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                recyclerMovies.post {
                    val delayedHolder =
                        recyclerMovies.findViewHolderForAdapterPosition(position)

                    delayedHolder?.itemView?.requestFocus()
                }
            }
        }
    }
    /**
     * The button is made focusable, including in touch mode, before focus is requested, so the
     * request is not ignored.
     */
    private fun focusPlayButton() {
        val playButton = findViewById<View>(R.id.btnPlay)

        playButton.isFocusable = true
        playButton.isFocusableInTouchMode = true
        playButton.requestFocus()
    }
    
    /**
     * Blocks focus from entering the category list while the grid is browsed. onMoveLeft
     * releases it again.
     */
    private fun lockCategoriesWhileBrowsingMovies() {
        recyclerCategories.isFocusable = false
        recyclerCategories.descendantFocusability =
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    
    /**
     * Undoes lockCategoriesWhileBrowsingMovies. If currentCategoryId is null or not found,
     * indexOfFirst gives -1, which is raised to 0 and selects the first row. The row view is
     * looked up after a post because scrolling only lays it out on a later pass.
     */
    private fun unlockCategoriesAndFocusCurrent() {
        recyclerCategories.descendantFocusability =
            ViewGroup.FOCUS_AFTER_DESCENDANTS

        recyclerCategories.isFocusable = true

        val categories = MovieCategoryRepository.categories

        val currentCategoryPosition = categories
            .indexOfFirst {
                it.categoryId == currentCategoryId
            }
            .coerceAtLeast(0)

        recyclerCategories.scrollToPosition(currentCategoryPosition)

        recyclerCategories.post {
            val categoryView =
                recyclerCategories.layoutManager
                    ?.findViewByPosition(currentCategoryPosition)

            categoryView?.requestFocus()
        }
    }
    private fun showCategory(category: MovieCategory) {
        // Picking the current category again keeps the grid position and the selected movie
        // unchanged.
        if (currentCategoryId == category.categoryId) return

        currentCategoryId = category.categoryId
        lastFocusedMoviePosition = 0

        val movies = MovieRepository.movies
            .filter { it.categoryId == category.categoryId }

        currentMovies = movies

        txtSectionTitle.text = category.categoryName.uppercase(Locale.ROOT)
        movieAdapter.replaceMovies(movies)

        // A new list always starts at the top, matching the reset position above.
        recyclerMovies.scrollToPosition(0)

        if (movies.isNotEmpty()) {
            showSelected(movies.first())
        } else {
            // An empty category clears the panel and selectedMovie, so Play and More Info do
            // nothing.
            selectedMovie = null
            imgSelectedCover.setImageDrawable(null)
            txtSelectedName.text = "Sin películas"
            txtSelectedCategory.text = category.categoryName
            txtSelectedMeta.text = ""
            txtSelectedRating.text = ""
            txtSelectedPlot.text = ""
        }
    }
    private fun showSelected(movie: Movie) {

        selectedMovie = movie

        val cover = movie.cover

        // The cover loads asynchronously into the image view, so text fields update before the
        // image appears.
        Coil.imageLoader(imgSelectedCover.context).enqueue(

            ImageRequest.Builder(imgSelectedCover.context)
                .data(cover)
                .target(imgSelectedCover)
                .build()
        )

        txtSelectedName.text = movie.name

        // Falls back to a generic label when the movie's categoryId matches no known category.
        txtSelectedCategory.text =
            MovieCategoryRepository.categories.firstOrNull {
                it.categoryId == movie.categoryId
            }?.categoryName ?: "PELÍCULAS"

        val meta = mutableListOf<String>()

        if (movie.year.isNotBlank()) {
            meta.add("Año: ${movie.year}")
        }

        if (movie.duration.isNotBlank()) {
            meta.add("Duración: ${movie.duration}")
        }

        if (movie.genre.isNotBlank()) {
            meta.add("Género: ${movie.genre}")
        }

        // Blank fields are skipped. For example, year 2020, no duration and genre Drama gives
        // "Año: 2020    Género: Drama".
        txtSelectedMeta.text = meta.joinToString("    ")

        txtSelectedRating.text =
            if (movie.rating.isNotBlank()) {
                "Valoración: ★ ${movie.rating}"
            } else {
                ""
            }

        txtSelectedPlot.text =
            if (movie.plot.isBlank()) {
                "Sin descripción disponible."
            } else {
                movie.plot
            }
    }

    private fun playMovie(movie: Movie) {
        // A movie with a blank URL is not played, and nothing else happens.
        if (movie.url.isBlank()) {
            return
        }

        val intent = Intent(this, PlayerActivity::class.java)

        // The player gets the stream URL, the fixed content type "movie", the title and the cover.
        intent.putExtra("url", movie.url)
        intent.putExtra("content_type", "movie")
        intent.putExtra("name", movie.name)
        intent.putExtra("cover", movie.cover)

        startActivity(intent)
    }
    private fun openMovie(movie: Movie) {

        startActivity(MovieDetailsActivity.intent(this, movie))
    }
    /**
     * Converts the screen width from pixels to dp. For example, 1920 px at density 2.0 is 960 dp,
     * giving 6 columns. 1280 px at the same density is 640 dp, giving 4.
     */
    private fun calculateSpanCount(): Int {
        val width =
            resources.displayMetrics.widthPixels /
                    resources.displayMetrics.density

        return when {
            width >= 900f -> 6
            width >= 650f -> 5
            width >= 520f -> 4
            else -> 3
        }
    }
}

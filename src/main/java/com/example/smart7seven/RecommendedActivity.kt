/*
 * Shows a browsing screen with a large banner over three horizontal rows: trending movies,
 * recommended movies and recommended series, each taken from the end of its repository list in
 * reverse order. Focusing a card in either movie row puts that movie in the banner, and a
 * main-looper handler also steps the banner through the trending list on a timer; both paths set
 * bannerMovie and call updateBanner. The play button and movie cards hand the movie's trimmed URL
 * to PlayerActivity, and series cards pass the series id to SeriesInfoActivity. The favorite
 * button toggles the banner movie's streamId in the shared favorites and saves them, and onDestroy
 * clears all pending banner callbacks.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load

class RecommendedActivity : AppCompatActivity() {

    private lateinit var imgBanner: ImageView
    private lateinit var txtBannerTitle: TextView
    private lateinit var txtBannerInfo: TextView
    private lateinit var txtBannerPlot: TextView

    /**
     * Posts to the main looper so the rotation runnable can touch views directly; onDestroy clears
     * this same instance.
     */
    private val bannerHandler = Handler(Looper.getMainLooper())

    /**
     * Index into the trending list of the movie the timer last showed. It starts at 0 because
     * onCreate shows the first trending movie directly, so the first tick moves to index 1.
     */
    private var currentBanner = 0
    /**
     * The movie the play and favorite buttons act on. It stays null only when the trending list is
     * empty, and then the movie rows are empty too.
     */
    private var bannerMovie: Movie? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommended)

        imgBanner = findViewById(R.id.imgBanner)
        txtBannerTitle = findViewById(R.id.txtBannerTitle)
        txtBannerInfo = findViewById(R.id.txtBannerInfo)
        txtBannerPlot = findViewById(R.id.txtBannerPlot)

        val btnPlay = findViewById<View>(R.id.btnPlayBanner)
        val btnFavorite = findViewById<View>(R.id.btnFavoriteBanner)

        val trendingRecycler = findViewById<RecyclerView>(R.id.recyclerTrending)
        val moviesRecycler = findViewById<RecyclerView>(R.id.recyclerRecommendedMovies)
        val seriesRecycler = findViewById<RecyclerView>(R.id.recyclerRecommendedSeries)

        trendingRecycler.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        moviesRecycler.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        seriesRecycler.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        trendingRecycler.setHasFixedSize(true)
        moviesRecycler.setHasFixedSize(true)
        seriesRecycler.setHasFixedSize(true)

        // takeLast then reversed puts the newest-listed item first. With 50 movies, trending shows
        // indices 49 down to 30, and a list shorter than 20 is used whole.
        val trendingMovies = MovieRepository.movies
            .takeLast(20)
            .reversed()

        // This row overlaps trending: with 50 movies it shows indices 49 down to 20, so the 20
        // trending movies open this row as well.
        val recommendedMovies = MovieRepository.movies
            .takeLast(30)
            .reversed()

        val recommendedSeries = SeriesRepository.series
            .takeLast(30)
            .reversed()

        trendingRecycler.adapter = RecommendedMovieAdapterInternal(
            trendingMovies,
            onFocused = { movie ->
                showMovieInBanner(movie)
            },
            onClicked = { movie ->
                openMovie(movie)
            }
        )

        moviesRecycler.adapter = RecommendedMovieAdapterInternal(
            recommendedMovies,
            onFocused = { movie ->
                showMovieInBanner(movie)
            },
            onClicked = { movie ->
                openMovie(movie)
            }
        )

        seriesRecycler.adapter = RecommendedSeriesAdapterInternal(
            recommendedSeries,
            onClicked = { serie ->
                openSeries(serie)
            }
        )

        // With no movies, the banner keeps its layout defaults and no timer starts.
        if (trendingMovies.isNotEmpty()) {
            bannerMovie = trendingMovies.first()
            updateBanner(trendingMovies.first())
            startBannerRotation(trendingMovies)
        }

        btnPlay.setOnClickListener {
            bannerMovie?.let { movie ->
                openMovie(movie)
            }
        }

        btnFavorite.setOnClickListener {
            // Toggles membership: the streamId is removed if present, otherwise added, and then
            // the whole collection is saved. With no banner movie the click does nothing.
            val movie = bannerMovie ?: return@setOnClickListener

            if (FavoriteMovieRepository.favorites.contains(movie.streamId)) {
                FavoriteMovieRepository.favorites.remove(movie.streamId)
            } else {
                FavoriteMovieRepository.favorites.add(movie.streamId)
            }

            FavoriteMovieStorage.save(this, FavoriteMovieRepository.favorites)
        }
    }

    /**
     * Focus-driven banner change. It leaves currentBanner alone, so the timer keeps its own
     * position and can replace the focused movie on its next tick.
     */
    private fun showMovieInBanner(movie: Movie) {
        bannerMovie = movie
        updateBanner(movie)
    }

    // Cycles the banner through the given movies every 8 seconds, wrapping around at the end.
    private fun startBannerRotation(movies: List<Movie>) {
        // An empty list would make the modulo-style wrap index into nothing, so no timer is
        // posted.
        if (movies.isEmpty()) return

        bannerHandler.postDelayed(object : Runnable {
            override fun run() {
                // Example with 3 movies: successive ticks show indices 1, 2, 0, 1 and so on, 8000
                // ms apart.
                currentBanner++

                if (currentBanner >= movies.size) {
                    currentBanner = 0
                }

                val movie = movies[currentBanner]
                bannerMovie = movie
                updateBanner(movie)

                // The runnable reposts itself until onDestroy removes it. Calling
                // startBannerRotation twice would run two chains, each advancing currentBanner.
                bannerHandler.postDelayed(this, 8000)
            }
        }, 8000)
    }

    private fun openMovie(movie: Movie) {
        // A URL that is empty or only whitespace opens nothing.
        val url = movie.url.trim()

        if (url.isEmpty()) {
            return
        }

        val intent = Intent(this, PlayerActivity::class.java)

        // The player receives these string keys, and content_type is always "movie" from this
        // screen.
        intent.putExtra("url", url)
        intent.putExtra("content_type", "movie")
        intent.putExtra("name", movie.name)
        intent.putExtra("cover", movie.cover)

        startActivity(intent)
    }

    private fun openSeries(serie: Series) {
        // Only the series id is passed, and SeriesInfoActivity resolves the rest from it.
        val intent = Intent(this, SeriesInfoActivity::class.java)
        intent.putExtra("series_id", serie.seriesId)
        startActivity(intent)
    }

    /**
     * Fades the cover out over 220 ms, swaps the cover, title, info and plot in the end action,
     * then fades back in over 220 ms. The text changes therefore land while the image is
     * invisible.
     */
    private fun updateBanner(movie: Movie) {
        imgBanner.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction {

                imgBanner.load(movie.cover) {
                    crossfade(true)
                }

                txtBannerTitle.text = movie.name
                txtBannerInfo.text = "${movie.year}   ⭐ ${movie.rating}"
                // A blank plot, whether empty or whitespace only, shows the fixed fallback text
                // instead.
                txtBannerPlot.text = movie.plot.ifBlank {
                    "Sin descripción disponible."
                }

                imgBanner.animate()
                    .alpha(1f)
                    .setDuration(220)
                    .start()
            }
            .start()
    }

    override fun onDestroy() {
        // A null token matches every callback and message on this handler, which stops the
        // rotation before the views go away.
        bannerHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Binds movie cards for both movie rows. A card that gains focus is enlarged and reported
     * through onFocused, and clicks go to onClicked.
     */
    private inner class RecommendedMovieAdapterInternal(
        private val movies: List<Movie>,
        private val onFocused: (Movie) -> Unit,
        private val onClicked: (Movie) -> Unit
    ) : RecyclerView.Adapter<RecommendedMovieAdapterInternal.MovieHolder>() {

        inner class MovieHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val cover: ImageView = itemView.findViewById(R.id.imgCover)
            val title: TextView = itemView.findViewById(R.id.txtMovieName)
            val info: TextView = itemView.findViewById(R.id.txtMovieInfo)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recommended_movie, parent, false)

            // Cards must accept focus, including in touch mode, because the focus listener drives
            // both the enlarge effect and the banner.
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.isClickable = true

            return MovieHolder(view)
        }

        override fun onBindViewHolder(holder: MovieHolder, position: Int) {
            val movie = movies[position]

            holder.title.text = movie.name
            holder.info.text = "${movie.year}   ⭐ ${movie.rating}"

            holder.cover.load(movie.cover) {
                crossfade(true)
            }

            // Setting the listeners on each bind replaces the previous ones, so a recycled view
            // always reports the movie it currently shows.
            holder.itemView.setOnFocusChangeListener { view, focused ->
                view.animate().cancel()
                view.isSelected = focused

                if (focused) {
                    view.animate()
                        .scaleX(1.05f)
                        .scaleY(1.05f)
                        .translationZ(14f)
                        .setDuration(130)
                        .start()

                    // Only gaining focus updates the banner. Losing focus leaves the last focused
                    // movie shown.
                    onFocused(movie)
                } else {
                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationZ(0f)
                        .setDuration(130)
                        .start()
                }
            }

            holder.itemView.setOnClickListener {
                onClicked(movie)
            }
        }

        override fun getItemCount(): Int = movies.size
    }

    /**
     * Series cards behave like movie cards but have no info line and no focus callback, so
     * focusing a series never changes the banner.
     */
    private inner class RecommendedSeriesAdapterInternal(
        private val series: List<Series>,
        private val onClicked: (Series) -> Unit
    ) : RecyclerView.Adapter<RecommendedSeriesAdapterInternal.SeriesHolder>() {

        inner class SeriesHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val cover: ImageView = itemView.findViewById(R.id.imgCover)
            val title: TextView = itemView.findViewById(R.id.txtMovieName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recommended_series, parent, false)

            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.isClickable = true

            return SeriesHolder(view)
        }

        override fun onBindViewHolder(holder: SeriesHolder, position: Int) {
            val serie = series[position]

            holder.title.text = serie.name

            holder.cover.load(serie.cover) {
                crossfade(true)
            }

            holder.itemView.setOnFocusChangeListener { view, focused ->
                view.animate().cancel()
                view.isSelected = focused

                if (focused) {
                    view.animate()
                        .scaleX(1.05f)
                        .scaleY(1.05f)
                        .translationZ(14f)
                        .setDuration(130)
                        .start()
                } else {
                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationZ(0f)
                        .setDuration(130)
                        .start()
                }
            }

            holder.itemView.setOnClickListener {
                onClicked(serie)
            }
        }

        override fun getItemCount(): Int = series.size
    }
}

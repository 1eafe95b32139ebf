/*
 * Shows one movie's details from intent extras and lets the user play it or mark it as a favorite.
 * The companion's intent builder packs a Movie into extras, and onCreate reads them back with text
 * fallbacks, fills the views and loads the cover. Favorites live in the shared
 * FavoriteMovieRepository set. That set is refilled from FavoriteMovieStorage on entry and written
 * back after each toggle, and the favorite button is redrawn from it. Play hands the stream URL
 * and display data to PlayerActivity, and focus starts on the play button.
 */
package com.example.smart7seven

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import coil.load

class MovieDetailsActivity : FragmentActivity() {

    companion object {
        /**
         * Opens this screen for [movie] with every extra that onCreate reads.
         */
        fun intent(context: Context, movie: Movie): Intent {

            val intent =
                Intent(
                    context,
                    MovieDetailsActivity::class.java
                )

            intent.putExtra("name", movie.name)
            intent.putExtra("cover", movie.cover)
            intent.putExtra("plot", movie.plot)
            intent.putExtra("year", movie.year)
            intent.putExtra("rating", movie.rating)
            intent.putExtra("genre", movie.genre)
            intent.putExtra("duration", movie.duration)
            intent.putExtra("movie_id", movie.streamId)
            intent.putExtra("url", movie.url)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_details)

        val imgCover = findViewById<ImageView>(R.id.imgMovieCover)
        val txtTitle = findViewById<TextView>(R.id.txtMovieTitle)
        val txtYear = findViewById<TextView>(R.id.txtMovieYear)
        val txtGenre = findViewById<TextView>(R.id.txtMovieGenre)
        val txtDuration = findViewById<TextView>(R.id.txtMovieDuration)
        val txtRating = findViewById<TextView>(R.id.txtMovieRating)
        val txtPlot = findViewById<TextView>(R.id.txtMoviePlot)

        val btnBack = findViewById<View>(R.id.btnBack)
        val btnPlay = findViewById<TextView>(R.id.btnPlayMovie)
        val btnFavorite = findViewById<TextView>(R.id.btnFavoriteMovie)
        val btnTrailer = findViewById<TextView>(R.id.btnTrailerMovie)
        val btnMoreInfo = findViewById<TextView>(R.id.btnMoreInfoMovie)

        // Recibir datos
        val movieId = intent.getStringExtra("movie_id") ?: ""
        val name = intent.getStringExtra("name") ?: ""
        val cover = intent.getStringExtra("cover") ?: ""
        // This fallback covers a missing extra; a present but blank plot is caught later by
        // ifBlank.
        val plot = intent.getStringExtra("plot") ?: "Sin descripción disponible."
        val year = intent.getStringExtra("year") ?: ""
        val rating = intent.getStringExtra("rating") ?: ""
        val genre = intent.getStringExtra("genre") ?: ""
        val duration = intent.getStringExtra("duration") ?: ""
        val url = intent.getStringExtra("url") ?: ""

        // Título con año si existe
        val titleWithYear = if (year.isNotBlank() && !name.contains(year)) {
            "$name ($year)"
        } else {
            name
        }

        // For example, the name "Heat" with the year "1995" gives "Heat (1995)". A name that
        // already contains "1995" is kept as it is, so the year is not shown twice.
        txtTitle.text = titleWithYear
        txtYear.text = year.ifBlank { "—" }
        txtGenre.text = genre.ifBlank { "Sin género" }
        txtDuration.text = duration.ifBlank { "—" }
        txtRating.text = if (rating.isBlank()) "⭐ —" else "⭐ $rating"
        txtPlot.text = plot.ifBlank { "Sin descripción disponible." }

        imgCover.load(cover) {
            crossfade(true)
        }

        // Cargar favoritos actuales
        FavoriteMovieRepository.favorites.clear()
        // The shared set is replaced with the stored favorites before the button is drawn, so it
        // matches what was last saved even if the in-memory set was changed elsewhere.
        FavoriteMovieRepository.favorites.addAll(
            FavoriteMovieStorage.load(this)
        )

        // This local helper re-reads the shared set each time it runs, and a blank movieId is
        // never shown as a favorite. isSelected carries the same value into the view's selected
        // state.
        fun updateFavoriteButton() {
            val isFavorite =
                movieId.isNotBlank() &&
                        FavoriteMovieRepository.favorites.contains(movieId)

            btnFavorite.text = if (isFavorite) {
                "♥  FAVORITO"
            } else {
                "♡  FAVORITO"
            }

            btnFavorite.isSelected = isFavorite
        }

        updateFavoriteButton()

        btnBack.setOnClickListener {
            finish()
        }

        btnFavorite.setOnClickListener {

            // Without an id there is nothing to store, so the toggle is refused with a message.
            if (movieId.isBlank()) {
                Toast.makeText(
                    this,
                    "No se puede identificar esta película",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            if (FavoriteMovieRepository.favorites.contains(movieId)) {
                FavoriteMovieRepository.favorites.remove(movieId)
            } else {
                FavoriteMovieRepository.favorites.add(movieId)
            }

            // The whole set is saved after each toggle, and the button is then redrawn from it.
            FavoriteMovieStorage.save(
                this,
                FavoriteMovieRepository.favorites
            )

            updateFavoriteButton()
        }

        btnPlay.setOnClickListener {

            // With no stream URL the button does nothing.
            if (url.isBlank()) {
                return@setOnClickListener
            }

            val intent = Intent(
                this,
                PlayerActivity::class.java
            )

            intent.putExtra("url", url)
            intent.putExtra("content_type", "movie")
            intent.putExtra("name", name)
            intent.putExtra("cover", cover)

            startActivity(intent)
        }

        btnTrailer.setOnClickListener { }

        btnMoreInfo.setOnClickListener {
            // Moves focus into the scroll area that holds the plot, so key navigation can then
            // scroll it.
            findViewById<View>(R.id.moviePlotScroll).requestFocus()
        }

        // Focus starts on the play button when the screen opens.
        btnPlay.requestFocus()
    }
}

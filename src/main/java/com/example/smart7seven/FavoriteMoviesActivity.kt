/*
 * Lists the user's favorite movies and shows details for one of them. On create it refreshes
 * FavoriteMovieRepository from FavoriteMovieStorage, then keeps the entries of
 * MovieRepository.movies whose streamId is among those ids. MovieAdapter receives two callbacks:
 * one fills the detail panel with title, metadata and a Coil-loaded cover, and the other starts
 * PlayerActivity. When there are favorites, the first one is shown and its row is focused;
 * otherwise a placeholder message fills the panel.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

class FavoriteMoviesActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_favorite_movies)

        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        val txtCounter = findViewById<TextView>(R.id.txtMovieCounter)
        val recycler = findViewById<RecyclerView>(R.id.recyclerMovies)

        val imgSelectedCover = findViewById<ImageView>(R.id.imgSelectedCover)
        val txtSelectedName = findViewById<TextView>(R.id.txtSelectedName)
        val txtSelectedMeta = findViewById<TextView>(R.id.txtSelectedMeta)

        txtTitle.text = "FAVORITOS PELÍCULAS"

        // Clearing first keeps repeated visits to this screen from piling duplicate ids into the
        // shared list.
        FavoriteMovieRepository.favorites.clear()
        FavoriteMovieRepository.favorites.addAll(
            FavoriteMovieStorage.load(this)
        )

        // The result follows the order of MovieRepository.movies, not the saved set, and any saved
        // id with no matching movie is left out of both the list and the counter.
        val favorites = MovieRepository.movies
            .filter { FavoriteMovieRepository.favorites.contains(it.streamId) }

        // Only a count of exactly 1 takes the singular form, giving "1 PELÍCULA".
        txtCounter.text = when (favorites.size) {
            0 -> "0 PELÍCULAS"
            1 -> "1 PELÍCULA"
            else -> "${favorites.size} PELÍCULAS"
        }

        recycler.layoutManager = LinearLayoutManager(this)

        recycler.adapter = MovieAdapter(
            favorites,

            { movie ->

                showMovie(
                    txtSelectedName,
                    txtSelectedMeta,
                    imgSelectedCover,
                    movie
                )

            },

            { movie ->

                playMovie(movie)

            }
        )

        if (favorites.isNotEmpty()) {

            val firstMovie = favorites.first()

            showMovie(
                txtSelectedName,
                txtSelectedMeta,
                imgSelectedCover,
                firstMovie
            )

            // Posting defers the lookup until the layout pass has created rows. Before that,
            // findViewHolderForAdapterPosition(0) may return null, and the ?. chain then skips the
            // focus request.
            recycler.post {

                val firstHolder =
                    recycler.findViewHolderForAdapterPosition(0)

                firstHolder?.itemView?.requestFocus()

            }

        } else {

            txtSelectedName.text = "SIN FAVORITOS"
            txtSelectedMeta.text = "Añade películas a favoritos para verlas aquí."

            imgSelectedCover.setImageDrawable(null)
        }
    }

    private fun showMovie(
        txtSelectedName: TextView,
        txtSelectedMeta: TextView,
        imgSelectedCover: ImageView,
        movie: Movie
    ) {

        // The year is appended only when the name lacks it: "Heat" with "1995" becomes "Heat
        // (1995)", while "Heat (1995)" stays as it is.
        val selectedTitle =
            if (movie.year.isNotBlank() && !movie.name.contains(movie.year)) {
                "${movie.name} (${movie.year})"
            } else {
                movie.name
            }

        txtSelectedName.text = selectedTitle

        // Blank fields are skipped, so genre "Drama" plus rating "7.5" gives "Drama  •  ⭐ 7.5".
        val meta = buildList {

            if (movie.genre.isNotBlank()) add(movie.genre)
            if (movie.year.isNotBlank()) add(movie.year)
            if (movie.duration.isNotBlank()) add(movie.duration)
            if (movie.rating.isNotBlank()) add("⭐ ${movie.rating}")

        }

        txtSelectedMeta.text =
            if (meta.isEmpty()) {
                "PELÍCULA FAVORITA"
            } else {
                meta.joinToString("  •  ")
            }

        // The old cover is cleared before the request is queued, so the previous movie's image
        // never stays visible while the new one loads.
        imgSelectedCover.setImageDrawable(null)

        Coil.imageLoader(imgSelectedCover.context).enqueue(
            ImageRequest.Builder(imgSelectedCover.context)
                .data(movie.cover)
                .target(imgSelectedCover)
                .crossfade(false)
                .build()
        )
    }

    private fun playMovie(movie: Movie) {

        // A movie with a blank URL is ignored and no player is started.
        if (movie.url.isBlank()) return

        val intent = Intent(
            this,
            PlayerActivity::class.java
        )

        intent.putExtra("url", movie.url)
        intent.putExtra("content_type", "movie")
        intent.putExtra("name", movie.name)
        intent.putExtra("cover", movie.cover)

        startActivity(intent)
    }
}

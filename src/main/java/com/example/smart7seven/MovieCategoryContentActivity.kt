/*
 * Shows the movies of the active playlist whose categoryId equals the category_id extra in a
 * five-column grid, under the category name in upper case.
 */
package com.example.smart7seven

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MovieCategoryContentActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_category_content)

        val categoryId = intent.getStringExtra("category_id") ?: ""

        // Falls back to a fixed title when no name extra is passed.
        val categoryName =
            intent.getStringExtra("category_name") ?: "PELÍCULAS"

        findViewById<TextView>(
            R.id.txtTitle
        ).text = categoryName.uppercase()

        val recycler =
            findViewById<RecyclerView>(R.id.recyclerMovies)

        recycler.layoutManager =
            GridLayoutManager(this, 5)

        // The list is filtered once at creation, so later changes to MovieRepository.movies do not
        // reach this grid.
        val movies = MovieRepository.movies.filter {

            it.categoryId == categoryId
        }

        Log.d(
            "MOVIE_CATEGORY",
            "Categoria=$categoryId Peliculas=${movies.size}"
        )

        recycler.adapter =
            MovieAdapter(movies)
    }
}

/*
 * Binds a row of movie cards with each movie's name, year with rating, and cover, and attaches
 * focus and click listeners that pass the bound movie to optional callbacks. Both callbacks
 * default to null, in which case focus only animates the card and clicks do nothing.
 */
package com.example.smart7seven

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load

class RecommendedMovieAdapter(
    private val movies: List<Movie>,
    private val onFocused: ((Movie) -> Unit)? = null,
    private val onClicked: ((Movie) -> Unit)? = null
) : RecyclerView.Adapter<RecommendedMovieAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.imgCover)
        val title: TextView = view.findViewById(R.id.txtMovieName)
        val info: TextView = view.findViewById(R.id.txtMovieInfo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recommended_movie, parent, false)
        // Focusability is not set here, so cards take focus only if the inflated layout allows it.
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val movie = movies[position]

        holder.title.text = movie.name
        holder.info.text = "${movie.year}   ⭐ ${movie.rating}"

        holder.cover.load(movie.cover) {
            crossfade(true)
        }

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            view.isSelected = hasFocus

            // One animation handles both directions over 130 ms. Focus scales the card to 1.05 and
            // raises translationZ to 14, and losing focus returns them to 1 and 0.
            view.animate()
                .scaleX(if (hasFocus) 1.05f else 1f)
                .scaleY(if (hasFocus) 1.05f else 1f)
                .translationZ(if (hasFocus) 14f else 0f)
                .setDuration(130)
                .start()

            if (hasFocus) {
                // The callback fires only when focus is gained, never when it is lost.
                onFocused?.invoke(movie)
            }
        }

        holder.itemView.setOnClickListener {
            onClicked?.invoke(movie)
        }
    }

    override fun getItemCount() = movies.size
}

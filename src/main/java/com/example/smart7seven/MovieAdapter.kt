/*
 * Shows movies in a focusable RecyclerView grid for D-pad navigation. Each bound item displays the
 * movie name and loads its cover with Coil. It also grows slightly on focus and reports the
 * focused or clicked movie through the optional callbacks. Left on the first column is passed to
 * onMoveLeft. Down moves exactly one row, and on the last row focus stays where it is.
 * replaceMovies swaps the whole list in place.
 */
package com.example.smart7seven

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load

class MovieAdapter(
    movies: List<Movie>,
    private val onFocused: ((Movie) -> Unit)? = null,
    private val onClicked: ((Movie) -> Unit)? = null,
    private val onMoveLeft: (() -> Unit)? = null
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    /**
     * The list is copied into a private mutable list so replaceMovies can refill it without
     * creating a new adapter.
     */
    private val movies = movies.toMutableList()

    class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView = itemView.findViewById(R.id.imgCover)
        val txtName: TextView = itemView.findViewById(R.id.txtMovieName)
    }

    fun replaceMovies(newMovies: List<Movie>) {
        movies.clear()
        movies.addAll(newMovies)
        // Every row is rebound, because no per-item diff is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie_neon, parent, false)

        // Items must be focusable for D-pad focus to land on them and for the key and focus
        // listeners to fire.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true

        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]

        holder.txtName.text = movie.name

        // Clearing first stops a recycled view from showing the previous movie's cover while the
        // new one loads.
        holder.cover.setImageDrawable(null)

        holder.cover.load(movie.cover) {
            crossfade(false)
        }

        // Listeners are set again on every bind so they capture this position's movie. Any running
        // animation is cancelled first, so quick focus changes don't leave a half-finished scale.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            view.animate().cancel()

            if (hasFocus) {
                onFocused?.invoke(movie)

                view.animate()
                    .scaleX(1.04f)
                    .scaleY(1.04f)
                    .setDuration(90)
                    .start()

                view.elevation = 12f
            } else {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(90)
                    .start()

                view.elevation = 0f
            }
        }

        holder.itemView.setOnKeyListener { view, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val recyclerView = view.parent as? RecyclerView
                        ?: return@setOnKeyListener false

                    val layoutManager = recyclerView.layoutManager as? GridLayoutManager
                        ?: return@setOnKeyListener false

                    val currentPosition = recyclerView.getChildAdapterPosition(view)

                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return@setOnKeyListener false
                    }

                    // Clamping to at least 1 prevents a modulo or division by zero.
                    val spanCount = layoutManager.spanCount.coerceAtLeast(1)

                    // Si estamos en la primera columna de la grilla de películas,
                    // la flecha izquierda se delega a onMoveLeft.
                    if (currentPosition % spanCount == 0) {
                        onMoveLeft?.invoke()
                        true
                    } else {
                        false
                    }
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // In a grid, down is always consumed here, so focus never leaves the grid
                    // downward. A list that is not a grid leaves it to default focus search.
                    val recyclerView = view.parent as? RecyclerView
                        ?: return@setOnKeyListener true

                    val layoutManager = recyclerView.layoutManager as? GridLayoutManager
                        ?: return@setOnKeyListener false

                    val currentPosition = recyclerView.getChildAdapterPosition(view)

                    if (currentPosition == RecyclerView.NO_POSITION || itemCount <= 0) {
                        return@setOnKeyListener true
                    }

                    val spanCount = layoutManager.spanCount.coerceAtLeast(1)
                    // With 10 items and spanCount 4: (9 / 4) * 4 = 8, so positions 8 and 9 form
                    // the last row.
                    val lastRowStart = ((itemCount - 1) / spanCount) * spanCount

                    if (currentPosition >= lastRowStart) {
                        // Keeping focus on the current view and consuming the key means focus
                        // stays put at the bottom edge.
                        view.requestFocus()
                        true
                    } else {
                        // With 10 items and spanCount 4, position 5 moves to 9. Position 7 would
                        // give 11, which is clamped to 9, the last item of a partial row.
                        val targetPosition = (currentPosition + spanCount)
                            .coerceAtMost(itemCount - 1)

                        val targetView = layoutManager.findViewByPosition(targetPosition)

                        if (targetView != null) {
                            targetView.requestFocus()
                        } else {
                            // The target is not laid out yet. The RecyclerView holds focus for the
                            // moment, the target is scrolled to the top, and the posted request
                            // focuses it once layout has created its view.
                            recyclerView.isFocusable = true
                            recyclerView.requestFocus()
                            layoutManager.scrollToPositionWithOffset(targetPosition, 0)

                            recyclerView.post {
                                layoutManager.findViewByPosition(targetPosition)
                                    ?.requestFocus()
                            }
                        }

                        true
                    }
                }

                else -> false
            }
        }

        holder.itemView.setOnClickListener {
            // With no click callback, a click falls back to the focus callback.
            if (onClicked != null) {
                onClicked.invoke(movie)
            } else {
                onFocused?.invoke(movie)
            }
        }
    }

    override fun onViewRecycled(holder: MovieViewHolder) {
        // A recycled view may have been scaled or raised when it was detached, so its look is
        // reset before reuse.
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.elevation = 0f
        holder.cover.setImageDrawable(null)
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = movies.size
}

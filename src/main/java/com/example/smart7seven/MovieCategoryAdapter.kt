/*
 * Shows movie categories as focusable rows and reports the one the user moves to. A row grows
 * slightly and lifts when it gains focus, and focus or a click passes its category to
 * onCategorySelected. The adapter remembers the last position it reported, so the callback fires
 * only when that position changes, not on every focus or click.
 */
package com.example.smart7seven

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MovieCategoryAdapter(
    private val categories: List<MovieCategory>,
    private val onCategorySelected: ((MovieCategory) -> Unit)? = null
) : RecyclerView.Adapter<MovieCategoryAdapter.MovieCategoryViewHolder>() {

    /**
     * Last position passed to onCategorySelected, shared by the focus and click listeners. For
     * example, focusing row 2 reports categories[2], clicking row 2 afterwards reports nothing,
     * and focusing row 3 reports again.
     */
    private var lastDispatchedPosition = RecyclerView.NO_POSITION

    class MovieCategoryViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val txtName: TextView = itemView.findViewById(R.id.text1)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MovieCategoryViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)

        // Rows must take focus in both key and touch mode, or the focus listener below would never
        // fire.
        view.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
        }

        return MovieCategoryViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: MovieCategoryViewHolder,
        position: Int
    ) {

        val category = categories[position]

        holder.txtName.text = category.categoryName

        // A recycled row may still carry the selected state, scale and elevation of the row it
        // showed before, so all of them are reset before the new listeners are attached.
        holder.itemView.isSelected = false
        holder.txtName.isSelected = false

        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.elevation = 0f

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->

            view.animate().cancel()
            view.isSelected = hasFocus
            holder.txtName.isSelected = hasFocus

            if (hasFocus) {

                // The position is read when the event happens, not when the row is bound;
                // NO_POSITION means the holder is no longer bound.
                val newPosition = holder.bindingAdapterPosition
                if (newPosition == RecyclerView.NO_POSITION) return@setOnFocusChangeListener

                view.animate()
                    .scaleX(1.03f)
                    .scaleY(1.03f)
                    .setDuration(120)
                    .start()

                view.elevation = 12f

                if (lastDispatchedPosition != newPosition) {
                    lastDispatchedPosition = newPosition
                    onCategorySelected?.invoke(categories[newPosition])
                }

            } else {

                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120)
                    .start()

                view.elevation = 0f
            }
        }

        holder.itemView.setOnClickListener {
            val clickedPosition = holder.bindingAdapterPosition
            if (clickedPosition != RecyclerView.NO_POSITION && lastDispatchedPosition != clickedPosition) {
                lastDispatchedPosition = clickedPosition
                onCategorySelected?.invoke(categories[clickedPosition])
            }
        }
    }

    override fun getItemCount(): Int = categories.size
}

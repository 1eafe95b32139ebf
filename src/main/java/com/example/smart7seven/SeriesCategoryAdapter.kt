/*
 * Lists series categories vertically and calls onCategorySelected when a row gains focus or is
 * clicked. It does so only when the row's position differs from the last one reported, so
 * refocusing or clicking the row already reported does not dispatch it again. Up and down move one
 * row at a time, scrolling first and focusing after layout; at either end focus stays on the
 * current row. Left and right are not handled and fall to default focus search.
 */
package com.example.smart7seven

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SeriesCategoryAdapter(
    private val categories: List<SeriesCategory>,
    private val onCategorySelected: (SeriesCategory) -> Unit
) : RecyclerView.Adapter<SeriesCategoryAdapter.SeriesCategoryViewHolder>() {

    /**
     * This position is shared by all rows and starts at NO_POSITION, so the first focus or click
     * always dispatches.
     */
    private var lastDispatchedPosition: Int = RecyclerView.NO_POSITION

    class SeriesCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesCategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)

        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true

        return SeriesCategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeriesCategoryViewHolder, position: Int) {
        val category = categories[position]

        holder.txtName.text = category.categoryName

        // A recycled view may still carry the selected state, scale or elevation of a row that had
        // focus, so the bind resets them.
        holder.itemView.isSelected = false
        holder.txtName.isSelected = false
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.elevation = 0f

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            v.isSelected = hasFocus
            holder.txtName.isSelected = hasFocus

            if (!hasFocus) {
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120)
                    .start()

                // Elevation changes at once, while only the scale animates.
                v.elevation = 0f
                return@setOnFocusChangeListener
            }

            // Focus gained during a rebind gives NO_POSITION, and then neither the highlight nor
            // the dispatch happens.
            val adapterPosition = holder.bindingAdapterPosition

            if (adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnFocusChangeListener
            }

            v.animate()
                .scaleX(1.03f)
                .scaleY(1.03f)
                .setDuration(120)
                .start()

            v.elevation = 12f

            // Example: focusing row 2 and then clicking it dispatches once, and moving to row 3
            // and back to 2 dispatches twice more.
            if (lastDispatchedPosition != adapterPosition) {
                lastDispatchedPosition = adapterPosition
                onCategorySelected(categories[adapterPosition])
            }
        }

        holder.itemView.setOnKeyListener { view, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            val currentPosition = holder.bindingAdapterPosition

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        // The press is consumed even without a position, so default focus search
                        // does not act on it.
                        return@setOnKeyListener true
                    }

                    val targetPosition = if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Rows form a single column, so down from row 4 targets 5, and up from row
                        // 0 targets -1, which is out of range.
                        currentPosition + 1
                    } else {
                        currentPosition - 1
                    }

                    if (targetPosition in 0 until categories.size) {
                        val recycler = view.parent as? RecyclerView ?: return@setOnKeyListener true

                        recycler.scrollToPosition(targetPosition)

                        // The lookup runs after the scroll's layout pass; if the holder is still
                        // missing, focus does not move.
                        recycler.post {
                            recycler
                                .findViewHolderForAdapterPosition(targetPosition)
                                ?.itemView
                                ?.requestFocus()
                        }
                    } else {
                        // On the first or last row, focus stays here.
                        view.requestFocus()
                    }

                    return@setOnKeyListener true
                }
            }

            // Other keys fall through to default handling, which includes the click listener.
            false
        }

        holder.itemView.setOnClickListener {
            val adapterPosition = holder.bindingAdapterPosition

            if (adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            if (lastDispatchedPosition != adapterPosition) {
                lastDispatchedPosition = adapterPosition
                onCategorySelected(categories[adapterPosition])
            }
        }
    }

    override fun getItemCount(): Int = categories.size
}

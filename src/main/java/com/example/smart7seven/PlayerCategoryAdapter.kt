/*
 * Shows a vertical list of categories for D-pad navigation and tracks one highlighted row in
 * selectedPosition. Focus changes, clicks and setSelectedPosition all move that index and notify
 * the old and new rows, so that onBindViewHolder redraws their scale and elevation. The key
 * listener moves up and down itself, passes right presses to onMoveRight and swallows left
 * presses.
 */
package com.example.smart7seven

import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class PlayerCategoryAdapter(
    private val categories: List<Category>,
    private val onCategorySelected: (Category) -> Unit,
    private val onMoveRight: (() -> Unit)? = null
) : RecyclerView.Adapter<PlayerCategoryAdapter.ViewHolder>() {

    /**
     * Index of the highlighted row; it starts at 0 before any focus or click, so the first row is
     * drawn as selected.
     */
    private var selectedPosition = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.txtName)
        val txtStar: TextView = view.findViewById(R.id.txtStar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_player_category, parent, false)

        // The row is focusable in touch mode too, so it can take focus and the focus listener
        // below can drive selection.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = categories[position]

        holder.txtName.text = item.category_name
        holder.txtName.isSingleLine = true
        holder.txtName.ellipsize = TextUtils.TruncateAt.MARQUEE
        holder.txtName.marqueeRepeatLimit = -1
        holder.txtName.setHorizontallyScrolling(true)
        // Marquee text scrolls only while its TextView is selected, so here and in the focus
        // listener that state follows the row's focus.
        holder.txtName.isSelected = holder.itemView.hasFocus()

        holder.txtStar.text = "★"

        // On bind, the selected row gets scale 1.015 and elevation 8, while the focus listener
        // raises a focused row to 12.
        val isSelected = position == selectedPosition
        holder.itemView.isSelected = isSelected
        if (isSelected) {
            holder.itemView.scaleX = 1.015f
            holder.itemView.scaleY = 1.015f
            holder.itemView.elevation = 8f
        } else {
            holder.itemView.scaleX = 1.0f
            holder.itemView.scaleY = 1.0f
            holder.itemView.elevation = 0f
        }

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            holder.txtName.isSelected = hasFocus
            if (hasFocus) {
                val old = selectedPosition
                selectedPosition = holder.bindingAdapterPosition
                v.animate().scaleX(1.015f).scaleY(1.015f).alpha(1.0f).setDuration(100).start()
                v.elevation = 12f
                // For example, when focus moves from row 2 to row 3, row 2 is rebound at normal
                // size and row 3 is rebound as selected.
                if (old != RecyclerView.NO_POSITION && old != selectedPosition) {
                    notifyItemChanged(old)
                }
                if (selectedPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(selectedPosition)
                }
            } else {
                // A row that loses focus keeps its enlarged look if it is still the selected one,
                // such as when focus leaves the list.
                if (holder.bindingAdapterPosition != selectedPosition) {
                    v.animate().scaleX(1.0f).scaleY(1.0f).alpha(0.9f).setDuration(120).start()
                    v.elevation = 0f
                }
            }
        }

        holder.itemView.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val adapterPos = holder.bindingAdapterPosition
            // The key is consumed while the row has no adapter position, for example during
            // removal.
            if (adapterPos == RecyclerView.NO_POSITION) return@setOnKeyListener true
            val recycler = v.parent as? RecyclerView
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    onMoveRight?.invoke()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Consume DPAD_LEFT entirely
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Moving up from row 0 does nothing but still consumes the key, so focus
                    // cannot leave the top of the list this way.
                    if (adapterPos > 0) {
                        val newPos = adapterPos - 1
                        recycler?.scrollToPosition(newPos)
                        // Post the focus request to the next frame so the scrolled-to view is laid out
                        recycler?.post {
                            recycler.findViewHolderForAdapterPosition(newPos)?.itemView?.requestFocus()
                        }
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Likewise, the last row (itemCount - 1) consumes down without moving; with 5
                    // items, row 4 stays put.
                    if (adapterPos < itemCount - 1) {
                        val newPos = adapterPos + 1
                        recycler?.scrollToPosition(newPos)
                        // Post the focus request to the next frame so the scrolled-to view is laid out
                        recycler?.post {
                            recycler.findViewHolderForAdapterPosition(newPos)?.itemView?.requestFocus()
                        }
                    }
                    true
                }
                else -> false
            }
        }
        // A click selects the row the same way focus does, and it is the only path that calls
        // onCategorySelected.
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            val old = selectedPosition
            selectedPosition = pos
            if (old != RecyclerView.NO_POSITION && old != selectedPosition) {
                notifyItemChanged(old)
            }
            notifyItemChanged(selectedPosition)
            onCategorySelected(categories[pos])
        }
    }

    override fun getItemCount(): Int = categories.size

    fun setSelectedPosition(position: Int) {
        if (categories.isEmpty()) return
        // Out-of-range input is clamped: with 5 categories, -3 becomes 0 and 9 becomes 4, and an
        // empty list has already returned.
        val safePosition = position.coerceIn(0, categories.lastIndex)
        val oldPosition = selectedPosition
        if (oldPosition == safePosition) {
            // Even if the position is the same, ensure the UI is updated
            notifyItemChanged(safePosition)
            return
        }
        selectedPosition = safePosition
        if (oldPosition in categories.indices) {
            notifyItemChanged(oldPosition)
        }
        notifyItemChanged(selectedPosition)
    }
}

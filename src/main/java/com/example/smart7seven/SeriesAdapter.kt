/*
 * Shows series as a focusable D-pad grid in which each bound cell loads its cover with Coil,
 * scales up on focus, reports the focused series and handles arrow keys itself. Left and right
 * only leave the grid at row edges, through onMoveLeft and onMoveRight; otherwise the key falls
 * through to default focus search. Up and down jump by the GridLayoutManager span count, scroll
 * there and focus the target after layout. The key math needs a parent RecyclerView with a
 * GridLayoutManager; without one, left and right keys are left unhandled.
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
import coil.Coil
import coil.request.ImageRequest
import kotlin.ranges.coerceAtLeast

/**
 * The callbacks are optional, and a null one makes its event a no-op, though edge key presses are
 * still consumed.
 */
class SeriesAdapter(
    private val series: List<Series>,
    private val onFocus: ((Series) -> Unit)? = null,
    private val onClick: ((Series) -> Unit)? = null,
    private val onMoveLeft: (() -> Unit)? = null,
    private val onMoveRight: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder>() {

    class SeriesViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val cover: ImageView = itemView.findViewById(R.id.imgCover)
        val txtName: TextView = itemView.findViewById(R.id.txtMovieName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series_neon, parent, false)

        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true

        return SeriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        val serie = series[position]

        holder.txtName.text = serie.name

        val imageLoader = Coil.imageLoader(holder.cover.context)
        val request = ImageRequest.Builder(holder.cover.context)
            .data(serie.cover)
            .target(holder.cover)
            .crossfade(true)
            .build()
        imageLoader.enqueue(request)

        // Listeners are set on every bind so they capture the series for the current position, and
        // a recycled view gets new ones. The running animation is cancelled first so a quick focus
        // change does not leave the cell stuck between the grow and shrink animations.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()

            if (hasFocus) {
                v.isSelected = true
                v.animate()
                    .scaleX(1.06f)
                    .scaleY(1.06f)
                    .translationZ(14f)
                    .setDuration(140)
                    .start()

                onFocus?.invoke(serie)
            } else {
                v.isSelected = false
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .setDuration(140)
                    .start()
            }
        }

        // Only ACTION_DOWN is handled; returning false for key-up passes it on unchanged.
        holder.itemView.setOnKeyListener { view, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            val recycler = view.parent as? RecyclerView
            // The position is read when the key arrives rather than taken from bind time, since
            // items may have moved. NO_POSITION means the holder is being rebound or removed.
            val adapterPosition = holder.bindingAdapterPosition

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val layoutManager = recycler?.layoutManager as? GridLayoutManager
                        ?: return@setOnKeyListener false

                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return@setOnKeyListener false
                    }

                    // coerceAtLeast(1) keeps the modulo from dividing by a zero span count.
                    val spanCount = layoutManager.spanCount.coerceAtLeast(1)

                    // Solo primera columna
                    if (adapterPosition % spanCount == 0) {
                        onMoveLeft?.invoke()
                        return@setOnKeyListener true
                    }

                    return@setOnKeyListener false
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val layoutManager = recycler?.layoutManager as? GridLayoutManager
                        ?: return@setOnKeyListener false

                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return@setOnKeyListener false
                    }

                    val spanCount = layoutManager.spanCount.coerceAtLeast(1)
                    // With 5 spans, position 9 is in column 4, the last column, so right leaves
                    // the grid; position 7 of an 8-item list is in column 2 but is the last item,
                    // so it leaves too.
                    val column = adapterPosition % spanCount
                    val isLastItem = adapterPosition == itemCount - 1
                    val isLastColumn = column == spanCount - 1

                    // Sale a la navegación solo en la última columna o en el último elemento
                    if (isLastColumn || isLastItem) {
                        onMoveRight?.invoke(adapterPosition)
                        return@setOnKeyListener true
                    }

                    return@setOnKeyListener false
                }

                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Without a RecyclerView parent the key is still consumed, so focus stays put.
                    val recyclerView = recycler ?: return@setOnKeyListener true
                    val layoutManager = recyclerView.layoutManager as? GridLayoutManager
                        ?: return@setOnKeyListener false

                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return@setOnKeyListener true
                    }

                    val spanCount = layoutManager.spanCount.coerceAtLeast(1)
                    // With 5 spans, down from position 3 targets 8, and up from 3 targets -2,
                    // which is out of range.
                    val targetPosition = if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        adapterPosition + spanCount
                    } else {
                        adapterPosition - spanCount
                    }

                    if (targetPosition in 0 until itemCount) {
                        // scrollToPosition only schedules a layout, so the target's holder may not
                        // exist yet. The post runs the lookup after that layout, and if the holder
                        // is still missing, focus does not change.
                        recyclerView.scrollToPosition(targetPosition)

                        recyclerView.post {
                            recyclerView
                                .findViewHolderForAdapterPosition(targetPosition)
                                ?.itemView
                                ?.requestFocus()
                        }
                    } else {
                        // On the first or last row, focus is kept on this cell instead of letting
                        // default search move it out of the grid.
                        view.requestFocus()
                    }

                    return@setOnKeyListener true
                }
            }

            // Other keys, such as center or enter, fall through, so the view's default handling
            // can still trigger the click listener.
            false
        }

        holder.itemView.setOnClickListener {
            onClick?.invoke(serie)
        }
    }

    override fun getItemCount(): Int = series.size
}

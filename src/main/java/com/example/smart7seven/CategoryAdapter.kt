/*
 * Binds categories to focusable rows built for D-pad use. A category is opened through onClick
 * when its row gains focus, when it is confirmed by key, or when it is clicked. Focus changes also
 * drive the row highlight and the name marquee. Up and down are handled by moveFocus so focus
 * stays in the list, and left jumps to the side home button. Opening by key or click then hands
 * focus to the first channel through focusFirstChannel's delayed retries. lastOpenedPosition is
 * shared by these listeners so refocusing an opened row does not reopen it.
 */
package com.example.smart7seven

import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Adaptador de categorías para el menú lateral izquierdo de canales
class CategoryAdapter(
    private val categories: List<Category>,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    /**
     * Position last passed to onClick, or -1 before any. Only the focus listener checks it; key
     * confirm and click always call onClick.
     */
    private var lastOpenedPosition = -1

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)

        // Rows must take focus for the focus and key listeners below to fire at all.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]

        holder.txtName.text = category.category_name
        holder.txtName.isSingleLine = true
        holder.txtName.ellipsize = TextUtils.TruncateAt.MARQUEE
        // -1 repeats the marquee indefinitely; it scrolls only while the TextView is selected,
        // which the focus listener toggles.
        holder.txtName.marqueeRepeatLimit = -1
        holder.txtName.setHorizontallyScrolling(true)
        holder.txtName.isSelected = holder.itemView.hasFocus()

        // Resets to the unfocused look because a recycled view may still carry another row's
        // focused scale and elevation.
        holder.itemView.isSelected = false
        holder.itemView.alpha = 0.9f
        holder.itemView.scaleX = 1.0f
        holder.itemView.scaleY = 1.0f
        holder.itemView.elevation = 0f

        // FOCO DPAD ABRE LA CATEGORIA
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            val pos = holder.bindingAdapterPosition
            // Position is read at event time rather than at bind time, so it stays correct after
            // items shift; NO_POSITION means the holder is being removed or rebound.
            if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener

            // Stops any running animation so it cannot overwrite the values set directly below.
            v.animate().cancel()
            v.isSelected = hasFocus
            holder.txtName.isSelected = hasFocus

            if (hasFocus) {
                v.alpha = 1.0f
                v.scaleX = 1.03f
                v.scaleY = 1.03f
                v.elevation = 12f

                // Focusing the already opened row does not call onClick again; for example, coming
                // back to row 3 after opening row 3 leaves the channels as they are.
                if (lastOpenedPosition != pos) {
                    lastOpenedPosition = pos
                    onClick(categories[pos])
                }
            } else {
                v.alpha = 0.9f
                v.scaleX = 1.0f
                v.scaleY = 1.0f
                v.elevation = 0f
            }
        }

        // DPAD DENTRO DE LISTA + ENTER MANTIENE SCROLL
        holder.itemView.setOnKeyListener { view, keyCode, event ->

            if (event.action != KeyEvent.ACTION_DOWN)
                return@setOnKeyListener false

            // Only rows sitting directly in a RecyclerView are handled; otherwise false lets the
            // system move focus.
            val rv = view.parent as? RecyclerView ?: return@setOnKeyListener false
            val current = rv.getChildAdapterPosition(view)

            if (current == RecyclerView.NO_POSITION)
                return@setOnKeyListener false

            when (keyCode) {

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Clamped at the last row: with 5 rows at current 4, next is 4, focus stays,
                    // and true still consumes the key, so focus cannot leave the list downward.
                    val next = (current + 1).coerceAtMost(itemCount - 1)
                    if (next != current) moveFocus(rv, next)
                    true
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Same clamp at the top: at row 0 the key is consumed without moving focus.
                    val prev = (current - 1).coerceAtLeast(0)
                    if (prev != current) moveFocus(rv, prev)
                    true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Recorded first so the focus listener will not open this row again when focus
                    // returns to it.
                    lastOpenedPosition = current
                    onClick(categories[current])
                    focusFirstChannel(view, 0)
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val root = view.rootView
                    val btnHome = root.findViewById<View>(R.id.btnSideHome)

                    if (btnHome != null) {
                        btnHome.isFocusable = true
                        btnHome.isFocusableInTouchMode = true

                        // ESPERAMOS A QUE EL LAYOUT ESTÉ LISTO
                        btnHome.post {
                            if (btnHome.isShown) {
                                btnHome.requestFocus()
                                Log.d("CATEGORY_FOCUS", "IZQUIERDA -> MENU HOME")
                            }
                        }
                    }

                    // Consumed even when btnHome is absent, so left never moves focus anywhere
                    // else from this list.
                    true
                }

                else -> false
            }
        }

        // MOUSE ABRE CATEGORIA + ENFOCA CANAL CON RETRY REAL
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            lastOpenedPosition = pos
            onClick(categories[pos])
            focusFirstChannel(holder.itemView, 0)
        }
    }

    override fun getItemCount() = categories.size

    // Mueve el foco dentro del RecyclerView de categorías de forma segura, asegurando que el
    // ítem esté visible antes de solicitar el foco.
    private fun moveFocus(recycler: RecyclerView, target: Int) {
        // Any other layout manager makes this a no-op.
        val lm = recycler.layoutManager as? LinearLayoutManager ?: return
        val targetView = lm.findViewByPosition(target)

        if (targetView != null) {
            targetView.requestFocus()
        } else {
            // An off-screen target has no view yet, so it is scrolled to the top and focused after
            // the next layout; if it is still missing then, focus stays put.
            lm.scrollToPositionWithOffset(target, 0)
            recycler.post {
                lm.findViewByPosition(target)?.requestFocus()
            }
        }
    }

    // Enfoca el primer canal de la lista de canales realizando reintentos escalonados hasta que el
    // RecyclerView tenga contenido y el ViewHolder esté disponible.
    private fun focusFirstChannel(sourceView: View, attempt: Int) {
        val root = sourceView.rootView
        // Found through the window's root view; if that layout has no recyclerChannels, nothing
        // happens.
        val recyclerChannels = root.findViewById<RecyclerView?>(R.id.recyclerChannels) ?: return

        // The delay is 32 ms on the first attempt and 60 ms after that, giving the channel adapter
        // time to fill after onClick.
        recyclerChannels.postDelayed({
            val count = recyclerChannels.adapter?.itemCount ?: 0

            if (count <= 0) {
                // At most 9 attempts (0 to 8): with a list that stays empty, that is 32 + 8×60 =
                // 512 ms before it stops without focusing.
                if (attempt < 8) focusFirstChannel(sourceView, attempt + 1)
                return@postDelayed
            }

            // Scrolling first gives position 0 a ViewHolder; the post lets that layout finish
            // before it is looked up.
            recyclerChannels.scrollToPosition(0)
            recyclerChannels.post {
                val holder = recyclerChannels.findViewHolderForAdapterPosition(0)

                if (holder != null) {
                    holder.itemView.isFocusable = true
                    holder.itemView.isFocusableInTouchMode = true
                    holder.itemView.requestFocus()
                } else if (attempt < 8) {
                    focusFirstChannel(sourceView, attempt + 1)
                }
            }
        }, if (attempt == 0) 32L else 60L)
    }
}

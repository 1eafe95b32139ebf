/*
 * Shows channels as a strip of focusable logo tiles for quick switching in the player. Focus
 * enlarges a tile by 6% over 100 ms. D-pad left and right scroll smoothly to the neighbouring tile
 * and focus it after a post. Left on the first tile moves focus to the btnQuickHistory view, found
 * from the root view. Center, Enter and a click each hand the bound channel to the caller, and
 * each bind replaces the tile's listeners so they refer to the latest channel.
 */
package com.example.smart7seven

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest

class PlayerQuickChannelAdapter(
    private val channels: List<Channel>,
    private val onChannelSelected: (Channel) -> Unit
) : RecyclerView.Adapter<PlayerQuickChannelAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val logo: ImageView = view.findViewById(R.id.imgQuickLogo)
        val name: TextView = view.findViewById(R.id.txtQuickName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_player_quick_channel, parent, false)

        // Tiles are clickable for the click listener and focusable in touch mode so D-pad focus
        // still works when the device reports touch mode.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val channel = channels[position]

        holder.name.text = channel.name

        val loader = Coil.imageLoader(holder.logo.context)
        val request = ImageRequest.Builder(holder.logo.context)
            .data(channel.logo)
            .target(holder.logo)
            .crossfade(true)
            .build()
        loader.enqueue(request)

        // Selected state follows focus so state-based backgrounds track it, and the scale animates
        // between 1.06 and 1.0.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->

            view.isSelected = hasFocus

            view.animate()
                .scaleX(if (hasFocus) 1.06f else 1.0f)
                .scaleY(if (hasFocus) 1.06f else 1.0f)
                .setDuration(100)
                .start()
        }

        holder.itemView.setOnKeyListener { _, keyCode, event ->

            if (event.action != KeyEvent.ACTION_DOWN)
                return@setOnKeyListener false

            // Auto-repeat events from a held key return false and pass on, so this listener moves
            // at most one tile per press.
            if (event.repeatCount != 0)
                return@setOnKeyListener false

            val currentPosition = holder.bindingAdapterPosition

            if (currentPosition == RecyclerView.NO_POSITION)
                return@setOnKeyListener false

            val recyclerView =
                holder.itemView.parent as? RecyclerView

            when (keyCode) {

                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {

                    // Center and Enter select here directly, the same as a click.
                    onChannelSelected(channel)

                    return@setOnKeyListener true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {

                    val target = currentPosition - 1

                    // From position 0 the target is -1, so focus goes to the history button
                    // instead; if the root view has no such view, the key is still consumed and
                    // focus stays put.
                    if (target >= 0) {

                        recyclerView?.smoothScrollToPosition(target)

                        // If the smooth scroll has not yet brought the target on screen, no holder
                        // is found and this focus request does nothing.
                        recyclerView?.post {

                            recyclerView
                                .findViewHolderForAdapterPosition(target)
                                ?.itemView
                                ?.requestFocus()

                        }

                    } else {

                        val historyButton =
                            holder.itemView
                                .rootView
                                .findViewById<View>(R.id.btnQuickHistory)

                        historyButton?.requestFocus()
                    }

                    return@setOnKeyListener true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {

                    val target = currentPosition + 1

                    // On the last tile the key is consumed without moving, so focus cannot leave
                    // the strip to the right.
                    if (target < itemCount) {

                        recyclerView?.smoothScrollToPosition(target)

                        recyclerView?.post {

                            recyclerView
                                .findViewHolderForAdapterPosition(target)
                                ?.itemView
                                ?.requestFocus()

                        }
                    }

                    return@setOnKeyListener true
                }
            }

            // Any other key goes unhandled, leaving it to default focus handling.
            false
        }

        holder.itemView.setOnClickListener {
            onChannelSelected(channel)
        }
    }

    override fun getItemCount(): Int = channels.size
}

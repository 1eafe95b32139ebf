/*
 * Binds a list of channels to RecyclerView rows that show a name, logo, favorite star and cached
 * program-guide text, and handles focus, touch and remote-key input on each row. On TV, focusing a
 * row calls onPreviewRequested. On touch devices the first tap on a channel previews it and a
 * later tap opens PlayerActivity. Favorites are toggled by the star or by a long OK press, kept in
 * the shared FavoriteRepository set and saved through FavoriteStorage. Up and down keys move focus
 * one adapter position at a time, and left calls onNavigateLeft.
 */
package com.example.smart7seven

import android.content.Intent
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale

class ChannelAdapter(
    channels: List<Channel>,
    private val isTv: Boolean,
    private val onPreviewRequested: (Channel, Int) -> Unit,
    private val onNavigateLeft: (() -> Unit)? = null
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    /**
     * The adapter works on its own mutable copy, so later changes to the caller's list do not
     * reach the rows until replaceChannels is called.
     */
    private val channels = channels.toMutableList()
    private var keyDownTime = 0L
    /**
     * Stream id of the last channel previewed by a touch tap; a tap on any other channel previews
     * it first instead of opening the player.
     */
    private var lastTouchedPreviewStreamId: String? = null


    /**
     * Clearing the last-touched id makes the next tap after a list swap preview again, even when
     * it hits the same stream id as before.
     */
    fun replaceChannels(newChannels: List<Channel>) {
        channels.clear()
        channels.addAll(newChannels)
        lastTouchedPreviewStreamId = null
        notifyDataSetChanged()
    }

    /**
     * Rows are made focusable, including in touch mode, so D-pad navigation and the focus-driven
     * preview can reach them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)

        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true

        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // A position past the end of the list leaves the holder unbound instead of throwing.
        val channel = channels.getOrNull(position) ?: return
        // Recorded so the delayed focus check below can tell whether this holder now shows a
        // different channel.
        holder.boundStreamId = channel.streamId

        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        holder.itemView.isClickable = true

        // A recycled holder may still carry an animation or shift from an earlier channel, so both
        // are reset before new text is set.
        holder.name.animate().cancel()
        holder.name.translationX = 0f
        holder.name.text = channel.name
        holder.name.isSingleLine = true
        holder.name.ellipsize = TextUtils.TruncateAt.MARQUEE
        holder.name.marqueeRepeatLimit = -1
        holder.name.setHorizontallyScrolling(true)
        // A marquee only scrolls while the TextView is selected, so selection follows the row's
        // focus here and in the focus listener.
        holder.name.isSelected = holder.itemView.hasFocus()

        // The number column is hidden and given zero width, so the name takes its space.
        holder.number.visibility = View.GONE
        holder.number.layoutParams = holder.number.layoutParams.apply {
            width = 0
        }

        // Clearing first keeps a recycled row from showing the previous channel's logo while the
        // new request loads; a failed load clears it again.
        holder.logo.setImageDrawable(null)

        val imageLoader = Coil.imageLoader(holder.logo.context)
        // The cache key is built from the stream id, so each channel's logo has its own
        // memory-cache entry whatever its URL is.
        val request = ImageRequest.Builder(holder.logo.context)
            .data(channel.logo)
            .target(holder.logo)
            .size(42, 42)
            .scale(Scale.FIT)
            .crossfade(false)
            .memoryCacheKey("channel_logo_${channel.streamId}")
            .listener(
                onError = { _, _ ->
                    holder.logo.setImageDrawable(null)
                }
            )
            .build()
        imageLoader.enqueue(request)

        bindCachedEpg(holder, channel)

        // Focus enlarges the row to 1.05 and losing focus returns it to 1; on TV, gaining focus
        // also requests a preview.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            holder.name.isSelected = hasFocus

            if (hasFocus) {
                view.scaleX = 1.05f
                view.scaleY = 1.05f
                view.alpha = 1f

                // Runs 150 ms later, once the name has been laid out and an ellipsis count can be
                // read.
                holder.name.postDelayed({
                    // Stops if focus left the row or the holder was rebound to another stream
                    // within the delay.
                    if (!holder.itemView.hasFocus()) return@postDelayed
                    if (holder.boundStreamId != channel.streamId) return@postDelayed

                    val layout = holder.name.layout ?: return@postDelayed
                    if (layout.lineCount <= 0) return@postDelayed

                    val isEllipsized = layout.getEllipsisCount(layout.lineCount - 1) > 0

                    if (isEllipsized) {
                        holder.name.animate().cancel()
                        holder.name.translationX = 0f

                        val textWidth = holder.name.paint.measureText(channel.name)
                        val visibleWidth = holder.name.width.toFloat()
                        val density = holder.itemView.resources.displayMetrics.density

                        val textExtra = 12f * density
                        val distance =
                            (textWidth - visibleWidth + textExtra).coerceAtLeast(0f)

                        if (distance > 0f) {
                            val duration =
                                (distance * 15f).toLong().coerceIn(1800L, 6500L)

                            holder.name.translationX = 0f
                        }
                    }
                }, 150L)

                // Only on TV does focus start a preview; touch devices preview from the click
                // listener instead.
                if (isTv) {
                    val adapterPosition = holder.bindingAdapterPosition
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onPreviewRequested(channel, adapterPosition)
                    }
                }
            } else {
                // On focus loss the name goes back to its start position and the row to normal
                // size.
                holder.name.animate().cancel()
                holder.name.translationX = 0f

                view.scaleX = 1f
                view.scaleY = 1f
                view.alpha = 1f
            }
        }

        // The star image reflects membership of the stream id in the shared favorites set at bind
        // time.
        if (FavoriteRepository.favorites.contains(channel.streamId)) {
            holder.favorite.setImageResource(android.R.drawable.btn_star_big_on)
        } else {
            holder.favorite.setImageResource(android.R.drawable.btn_star_big_off)
        }

        // Toggles membership: a present id is removed, a missing one added; the set is then saved
        // and the row rebound so the star changes.
        holder.favorite.setOnClickListener {
            if (FavoriteRepository.favorites.contains(channel.streamId)) {
                FavoriteRepository.favorites.remove(channel.streamId)
                Toast.makeText(
                    holder.itemView.context,
                    "Eliminado de favoritos",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                FavoriteRepository.favorites.add(channel.streamId)
                Toast.makeText(
                    holder.itemView.context,
                    "Añadido a favoritos",
                    Toast.LENGTH_SHORT
                ).show()
            }

            FavoriteStorage.saveFavorites(
                holder.itemView.context,
                FavoriteRepository.favorites
            )

            val adapterPosition = holder.bindingAdapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(adapterPosition)
            }
        }

        // keyDownTime is one field for the whole adapter. Only the first ACTION_DOWN (repeatCount
        // 0) sets it, so holding the key does not restart the timer. A key-up is timed only after a
        // press that went down on a channel row (e.g. not after OK on a category), and ends it.
        holder.itemView.setOnKeyListener { view, keyCode, event ->
            when (keyCode) {
                // OK and Enter are consumed on press and acted on at release, so the press length
                // picks between a favorite toggle and opening the player.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        if (event.repeatCount == 0) {
                            keyDownTime = System.currentTimeMillis()
                        }
                        true
                    } else if (event.action == KeyEvent.ACTION_UP) {
                        // A release with no recorded press, such as one whose press went to
                        // another view, is consumed and ignored.
                        if (keyDownTime == 0L) return@setOnKeyListener true
                        val pressDuration = System.currentTimeMillis() - keyDownTime
                        keyDownTime = 0L

                        // 700 ms or more toggles the favorite; for example, a press at 1000 ms and
                        // release at 1650 ms lasts 650 ms and opens the player.
                        if (pressDuration >= 700L) {
                            if (FavoriteRepository.favorites.contains(channel.streamId)) {
                                FavoriteRepository.favorites.remove(channel.streamId)
                                Toast.makeText(
                                    view.context,
                                    "Eliminado de favoritos",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                FavoriteRepository.favorites.add(channel.streamId)
                                Toast.makeText(
                                    view.context,
                                    "Añadido a favoritos",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            FavoriteStorage.saveFavorites(
                                view.context,
                                FavoriteRepository.favorites
                            )

                            val adapterPosition = holder.bindingAdapterPosition
                            if (adapterPosition != RecyclerView.NO_POSITION) {
                                notifyItemChanged(adapterPosition)
                            }
                        } else {
                            openChannelFullscreen(view, holder, channel)
                        }

                        true
                    } else {
                        false
                    }
                }

                else -> {
                    // Only the first left press counts; with no callback it returns false, so the
                    // default focus search handles it.
                    val isLeftArrow =
                        event.action == KeyEvent.ACTION_DOWN &&
                                event.repeatCount == 0 &&
                                keyCode == KeyEvent.KEYCODE_DPAD_LEFT

                    if (isLeftArrow) {
                        if (onNavigateLeft != null) {
                            onNavigateLeft.invoke()
                            true
                        } else {
                            false
                        }
                    } else if (
                        event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                                keyCode == KeyEvent.KEYCODE_DPAD_UP)
                    ) {
                        // Up and down are always consumed, so focus moves only through this code
                        // and by one adapter position.
                        val parentRecycler = view.parent as? RecyclerView ?: return@setOnKeyListener true
                        val current = holder.bindingAdapterPosition

                        if (current == RecyclerView.NO_POSITION) {
                            return@setOnKeyListener true
                        }

                        val target = if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            current + 1
                        } else {
                            current - 1
                        }

                        // Past either end, focus stays on the current row; for example, Up at
                        // position 0 gives target -1, which is outside 0 until itemCount.
                        if (target in 0 until itemCount) {
                            parentRecycler.scrollToPosition(target)

                            // The target row may not exist until the scroll is laid out, so its
                            // lookup is posted to run after that pass.
                            parentRecycler.post {
                                parentRecycler
                                    .findViewHolderForAdapterPosition(target)
                                    ?.itemView
                                    ?.requestFocus()
                            }
                        } else {
                            view.requestFocus()
                        }

                        true
                    } else {
                        false
                    }
                }
            }
        }

        // On TV every click opens the player, because focus has already previewed the row.
        holder.itemView.setOnClickListener {
            val adapterPosition = holder.bindingAdapterPosition
            if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener

            // Example on touch: tap A previews A, tap A again opens it, then tap B previews B.
            if (!isTv && lastTouchedPreviewStreamId != channel.streamId) {
                lastTouchedPreviewStreamId = channel.streamId

                onPreviewRequested(channel, adapterPosition)
                holder.itemView.requestFocus()
                return@setOnClickListener
            }
            openChannelFullscreen(holder.itemView, holder, channel)
        }
    }

    /**
     * Stores the channel as the repository's current channel and opens PlayerActivity with its URL
     * and the guide text and progress read from the row.
     */
    private fun openChannelFullscreen(
        view: View,
        holder: ChannelViewHolder,
        channel: Channel
    ) {
        ChannelRepository.currentChannel = channel

        val intent = Intent(view.context, PlayerActivity::class.java).apply {
            putExtra("url", channel.url)
            putExtra("content_type", "live")
            putExtra("channel_name", channel.name)
            // These come from the row's views, so the player gets what the row shows, including
            // the "Sin información" placeholder when there is no guide data.
            putExtra("current_program", holder.currentProgram.text.toString())
            putExtra("next_program", holder.nextProgram.text.toString())
            putExtra("progress", holder.progressProgram.progress)
        }

        view.context.startActivity(intent)
    }

    /**
     * Fills the guide fields from EpgRepository for the selected playlist, first clearing them so
     * a recycled row never shows the previous channel's data.
     */
    private fun bindCachedEpg(holder: ChannelViewHolder, channel: Channel) {
        holder.currentProgram.text = ""
        holder.nextProgram.text = ""
        holder.progressProgram.progress = 0

        val playlistId = PlaylistRepository.selectedPlaylistId

        // With no playlist selected or no entry for this stream, only the placeholder is shown and
        // the next program and progress stay empty.
        if (playlistId.isBlank()) {
            holder.currentProgram.text = "Sin información"
            return
        }

        val epg = EpgRepository.get(playlistId, channel.streamId)

        if (epg == null) {
            holder.currentProgram.text = "Sin información"
            return
        }

        holder.currentProgram.text = epg.currentProgram
        holder.nextProgram.text = epg.nextProgram
        holder.progressProgram.progress = epg.progress()
    }

    /**
     * Clearing boundStreamId makes any focus callback still pending for this holder stop at its
     * stream check.
     */
    override fun onViewRecycled(holder: ChannelViewHolder) {
        holder.boundStreamId = null

        holder.name.animate().cancel()
        holder.name.translationX = 0f

        holder.itemView.animate().cancel()
        // The focus and click listeners are removed here; every bind sets them again.
        holder.itemView.setOnFocusChangeListener(null)
        holder.itemView.setOnClickListener(null)

        holder.currentProgram.text = ""
        holder.nextProgram.text = ""
        holder.progressProgram.progress = 0

        super.onViewRecycled(holder)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun getItemCount(): Int = channels.size

    /**
     * Looks up each row view once when the holder is created, so binds reuse these references.
     */
    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.txtNumber)
        val logo: ImageView = view.findViewById(R.id.imgLogo)
        val name: TextView = view.findViewById(R.id.txtName)
        val favorite: ImageView = view.findViewById(R.id.imgFavorite)
        val currentProgram: TextView = view.findViewById(R.id.txtCurrentProgram)
        val nextProgram: TextView = view.findViewById(R.id.txtNextProgram)
        val progressProgram: ProgressBar = view.findViewById(R.id.progressProgram)
        var boundStreamId: String? = null
    }
}

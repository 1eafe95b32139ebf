/*
 * Binds channels to focusable TV-style rows, each with a scrolling name, a logo loaded through
 * Coil and, once the row gains focus, the current and next programme titles fetched on a
 * background thread. Each focus gain starts a short EPG request with the selected playlist's
 * credentials. Results are posted back to the row only if the holder is still bound to the same
 * stream id and still has an adapter position. D-pad up and down scroll to the neighbouring row
 * and focus it after layout, and a click hands the channel to the caller. onViewRecycled undoes
 * the listeners, animation state and programme text that binding and focus set up.
 */
package com.example.smart7seven

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import org.json.JSONObject
import java.nio.ByteBuffer

class PlayerChannelAdapter(
    private val channels: List<Channel>,
    private val onChannelSelected: (Channel) -> Unit
) : RecyclerView.Adapter<PlayerChannelAdapter.ViewHolder>() {

    /**
     * Views are looked up once per inflated row; boundStreamId is written on every bind and
     * cleared on recycle.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // Stream currently bound to this holder; stale EPG results for other streams are dropped
        var boundStreamId: String? = null
        val imgLogo: ImageView = view.findViewById(R.id.imgLogo)
        val txtName: TextView = view.findViewById(R.id.txtName)
        val txtCurrentProgram: TextView = view.findViewById(R.id.txtCurrentProgram)
        val txtNextProgram: TextView = view.findViewById(R.id.txtNextProgram)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_player_channel, parent, false)

        // Rows stay focusable in touch mode, so D-pad navigation and the focus listener that
        // starts the EPG fetch still work when the device reports touch mode.
        view.isFocusable = true
        view.isFocusableInTouchMode = true

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An out-of-range position returns early, and the holder keeps whatever it showed before.
        if (position < 0 || position >= channels.size) return

        val channel = channels[position]
        // Set before any listener can run, so a fetch started later can compare its requested
        // stream id with the row's current binding.
        holder.boundStreamId = channel.streamId

        holder.txtName.text = channel.name
        // A marquee only scrolls while the TextView is selected, so its selected state follows the
        // row's focus here and in the focus listener; a repeat limit of -1 repeats indefinitely.
        holder.txtName.setSingleLine(true)
        holder.txtName.ellipsize = TextUtils.TruncateAt.MARQUEE
        holder.txtName.marqueeRepeatLimit = -1
        holder.txtName.setHorizontallyScrolling(true)
        holder.txtName.isSelected = holder.itemView.hasFocus()

        val loader = Coil.imageLoader(holder.imgLogo.context)
        val request = ImageRequest.Builder(holder.imgLogo.context)
            .data(channel.logo)
            .target(holder.imgLogo)
            .crossfade(true)
            .build()
        loader.enqueue(request)

        // On every bind the programme lines start empty and hidden; they appear only after the row
        // gains focus.
        holder.txtCurrentProgram.text = ""
        holder.txtNextProgram.text = ""
        holder.txtCurrentProgram.visibility = View.GONE
        holder.txtNextProgram.visibility = View.GONE

        holder.itemView.isSelected = holder.itemView.hasFocus()

        // Each bind replaces the previous listener, so the handlers always use the channel from
        // the latest bind.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            holder.txtName.isSelected = hasFocus

            if (hasFocus) {
                view.isSelected = true

                // A focused row grows by 1.5% over 120 ms and gets elevation 14 so it draws above
                // its neighbours.
                view.animate()
                    .scaleX(1.015f)
                    .scaleY(1.015f)
                    .setDuration(120)
                    .start()

                view.elevation = 14f

                // This placeholder shows at once and is later replaced by one of the four posted
                // results below.
                holder.txtCurrentProgram.text = "Cargando EPG..."
                holder.txtCurrentProgram.visibility = View.VISIBLE
                holder.txtNextProgram.text = ""
                holder.txtNextProgram.visibility = View.GONE

                // Captured at focus time so every post can check it against boundStreamId: if
                // stream "12" was requested but the holder is now bound to "40", the late result
                // is dropped.
                val requestedStreamId = channel.streamId

                // Network and JSON work run off the main thread. Each focus gain starts its own
                // thread, and overlapping requests are sorted out only by the stream id check in
                // the posts.
                Thread {
                    try {
                        val playlist = PlaylistRepository.getSelectedPlaylist()

                        // Without a selected playlist there are no credentials, so the row shows
                        // the no-programme text and no request is made.
                        if (playlist == null) {
                            // View changes must run on the main thread, hence post. The check also
                            // requires a valid adapter position, which becomes NO_POSITION once
                            // the holder no longer belongs to the adapter.
                            holder.itemView.post {
                                if (
                                    holder.boundStreamId == requestedStreamId &&
                                    holder.bindingAdapterPosition != RecyclerView.NO_POSITION
                                ) {
                                    holder.txtCurrentProgram.text = "Sin programación"
                                    holder.txtNextProgram.text = ""
                                    holder.txtCurrentProgram.visibility = View.VISIBLE
                                    holder.txtNextProgram.visibility = View.GONE
                                }
                            }
                            return@Thread
                        }

                        val response = XtreamApi.getShortEpg(
                            server = playlist.server,
                            username = playlist.username,
                            password = playlist.password,
                            streamId = channel.streamId
                        )

                        Log.d("PLAYER_CHANNEL_EPG", "Canal=${channel.name}")
                        Log.d("PLAYER_CHANNEL_EPG", "StreamId=${channel.streamId}")
                        // A blank body, or one starting with "<", is turned into an exception, so
                        // it ends in the catch block's generic text rather than in a JSON parse.
                        if (response.isNullOrBlank()) {
                            throw Exception("Respuesta EPG vacía")
                        }

                        if (response.trim().startsWith("<")) {
                            throw Exception("El servidor devolvió HTML")
                        }

                        val json = JSONObject(response)

                        // A missing key also goes to the catch block, while an empty array is
                        // treated as a valid answer with no programmes.
                        if (!json.has("epg_listings")) {
                            throw Exception("No existe epg_listings")
                        }

                        val listings = json.getJSONArray("epg_listings")

                        if (listings.length() == 0) {
                            holder.itemView.post {
                                if (
                                    holder.boundStreamId == requestedStreamId &&
                                    holder.bindingAdapterPosition != RecyclerView.NO_POSITION
                                ) {
                                    holder.txtCurrentProgram.text = "Sin programación"
                                    holder.txtNextProgram.text = ""
                                    holder.txtCurrentProgram.visibility = View.VISIBLE
                                    holder.txtNextProgram.visibility = View.GONE
                                }
                            }
                            return@Thread
                        }

                        // The first listing is taken as the current programme and the second, if
                        // present, as the next. They keep the server's order, and no times are
                        // compared.
                        val currentProgram = listings.getJSONObject(0)
                        val currentTitleRaw = currentProgram.optString("title", "")
                        val currentTitle = decodeEpgTitle(currentTitleRaw)

                        // This stays empty when there is only one listing, and the check below
                        // then hides the next line.
                        var nextTitle = ""

                        if (listings.length() > 1) {
                            val nextProgram = listings.getJSONObject(1)
                            val nextTitleRaw = nextProgram.optString("title", "")
                            nextTitle = decodeEpgTitle(nextTitleRaw)
                        }

                        holder.itemView.post {
                            if (
                                holder.boundStreamId == requestedStreamId &&
                                holder.bindingAdapterPosition != RecyclerView.NO_POSITION
                            ) {
                                holder.txtCurrentProgram.text = "Ahora: $currentTitle"
                                holder.txtCurrentProgram.visibility = View.VISIBLE

                                // decodeEpgTitle has already turned a blank raw title into
                                // fallback text, so this branch hides the line mainly when only
                                // one listing came back.
                                if (nextTitle.isNotBlank()) {
                                    holder.txtNextProgram.text = "Después: $nextTitle"
                                    holder.txtNextProgram.visibility = View.VISIBLE
                                } else {
                                    holder.txtNextProgram.text = ""
                                    holder.txtNextProgram.visibility = View.GONE
                                }
                            }
                        }

                    } catch (e: Exception) {
                        // Any exception thrown in the block, including the three raised above and
                        // JSON parsing errors, ends here and shows the generic no-information
                        // text.
                        Log.e("PLAYER_CHANNEL_EPG", "Error EPG: ${e.message}", e)

                        holder.itemView.post {
                            if (
                                holder.boundStreamId == requestedStreamId &&
                                holder.bindingAdapterPosition != RecyclerView.NO_POSITION
                            ) {
                                holder.txtCurrentProgram.text = "Sin información"
                                holder.txtCurrentProgram.visibility = View.VISIBLE
                                holder.txtNextProgram.text = ""
                                holder.txtNextProgram.visibility = View.GONE
                            }
                        }
                    }
                }.start()

            } else {
                // Losing focus restores scale and elevation, but the programme lines stay as they
                // are until the next focus, bind or recycle.
                view.isSelected = false

                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120)
                    .start()

                view.elevation = 0f
            }
        }

        // Only ACTION_DOWN is handled. The position is read at key time because the row's adapter
        // position may have changed since it was bound.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnKeyListener false

            val recyclerView = holder.itemView.parent as? RecyclerView

            when (keyCode) {

                KeyEvent.KEYCODE_DPAD_UP -> {
                    // At the top row the key is still consumed, so focus cannot leave the list
                    // upward.
                    if (currentPosition <= 0) return@setOnKeyListener true

                    // Scrolling first gives the target row a view, and the focus request is posted
                    // so it runs after layout. If the holder is still not found, focus stays where
                    // it is.
                    recyclerView?.scrollToPosition(currentPosition - 1)

                    recyclerView?.post {
                        recyclerView
                            .findViewHolderForAdapterPosition(currentPosition - 1)
                            ?.itemView
                            ?.requestFocus()
                    }

                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // At the last row the key is likewise consumed, so focus stays in the list.
                    if (currentPosition >= channels.lastIndex) return@setOnKeyListener true

                    recyclerView?.scrollToPosition(currentPosition + 1)

                    recyclerView?.post {
                        recyclerView
                            .findViewHolderForAdapterPosition(currentPosition + 1)
                            ?.itemView
                            ?.requestFocus()
                    }

                    true
                }

                else -> false
            }
        }

        holder.itemView.setOnClickListener {
            onChannelSelected(channel)
        }
    }

    /**
     * Clearing boundStreamId first makes any EPG post still pending for this holder fail its
     * check.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        holder.boundStreamId = null

        // The animation is cancelled before scale and elevation are reset, so a half-run focus
        // animation cannot leave the next channel's row enlarged.
        holder.itemView.animate().cancel()
        holder.itemView.isSelected = false
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.elevation = 0f

        holder.itemView.onFocusChangeListener = null
        holder.itemView.setOnKeyListener(null)
        holder.itemView.setOnClickListener(null)

        holder.txtCurrentProgram.text = ""
        holder.txtNextProgram.text = ""
        holder.txtCurrentProgram.visibility = View.GONE
        holder.txtNextProgram.visibility = View.GONE

        super.onViewRecycled(holder)
    }

    /**
     * EPG titles are expected in Base64. A blank title becomes the fallback text. If decoding
     * throws or gives no valid UTF-8 text without control characters, the raw value is shown.
     */
    private fun decodeEpgTitle(value: String): String {
        if (value.isBlank()) return "Sin información"

        return try {
            // A decoder from newDecoder reports malformed input by throwing
            // CharacterCodingException rather than inserting replacement characters, so invalid
            // UTF-8 falls through to the catch block and the raw value is shown.
            Charsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(Base64.decode(value, Base64.DEFAULT)))
                .toString()
                .takeIf { text -> text.none { it.isISOControl() } } ?: value
        } catch (e: Exception) {
            value
        }
    }

    override fun getItemCount(): Int = channels.size
}

/*
 * Shows a list of episodes as focusable rows built from pipe-separated strings, and plays the
 * chosen one. onBindViewHolder splits each entry into season, title, id and extension and labels
 * the row. It also sets focus and click listeners on the row each time it is bound. A click builds
 * a stream URL from the server, credentials, episode id and extension, then starts PlayerActivity
 * with that URL, an "episode" content type and the title.
 */
package com.example.smart7seven

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EpisodeAdapter(
    private val episodes: List<String>,
    private val server: String,
    private val username: String,
    private val password: String

) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.txtEpisode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode, parent, false)

        // Rows must be focusable so that D-pad navigation can land on them and fire the focus
        // listener set in onBindViewHolder.
        view.isFocusable = true
        view.isFocusableInTouchMode = true

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = episodes[position].split("|")
        // Entries with fewer than four fields are skipped; a recycled row is cleared first.
        if (item.size < 4) {
            holder.text.text = ""
            holder.itemView.setOnClickListener(null)
            return
        }

        val season = item[0]
        val title = item[1]
        val episodeId = item[2]
        val ext = item[3]

        // The number comes from the adapter position rather than any field, so the third row reads
        // "Episodio 3".
        holder.text.text = "Episodio ${position + 1}  ·  $title"

        // Listeners are replaced on every bind, so a recycled row never keeps the behaviour of its
        // previous entry.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.03f).scaleY(1.03f).setDuration(150).start()
                v.alpha = 1f
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                v.alpha = 0.9f
            }
        }

        holder.itemView.setOnClickListener {

            // For example, the entry "1|Pilot|501|mp4" yields
            // "$server/series/$username/$password/501.mp4".
            val url = "$server/series/$username/$password/$episodeId.$ext"

            val intent = Intent(
                holder.itemView.context,
                PlayerActivity::class.java
            )

            intent.putExtra("url", url)
            intent.putExtra("content_type", "episode")
            intent.putExtra("name", title)

            holder.itemView.context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return episodes.size
    }
}

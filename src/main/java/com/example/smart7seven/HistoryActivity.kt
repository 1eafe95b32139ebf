/*
 * Shows the saved playback history newest first and replays an item in the player. Every resume
 * reloads HistoryStorage into HistoryRepository and rebuilds the adapter. The clear button empties
 * the repository, saves that empty list and redraws. A tap goes through play, which sets the
 * current channel for live items and then starts PlayerActivity with the item's url, type, title
 * and cover.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryActivity : FragmentActivity() {

    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_history)

        recycler = findViewById(R.id.recyclerHistory)
        recycler.layoutManager = LinearLayoutManager(this)

        // Saving the empty list must happen before showHistory, which reloads from storage and
        // would otherwise bring the old items back.
        findViewById<Button>(R.id.btnClearHistory).setOnClickListener {
            HistoryRepository.items.clear()
            HistoryStorage.save(this)
            showHistory()
        }
    }

    /**
     * Runs on every resume, so an item the player added meanwhile is listed on return.
     */
    override fun onResume() {
        super.onResume()
        showHistory()
    }

    private fun showHistory() {

        // Clear first so the stored items are never appended twice.
        HistoryRepository.items.clear()
        HistoryRepository.items.addAll(HistoryStorage.load(this))

        // The adapter gets a sorted copy, so the repository keeps its stored order.
        recycler.adapter = HistoryAdapter(
            HistoryRepository.items.sortedWith(HistoryItemDateComparator())
        )
    }

    private fun play(item: HistoryItem) {

        // A live item plays as the channel it came from, so the player finds its logo and menu.
        if (item.type == "live") {
            // If no loaded channel has that url, currentChannel becomes null and the player loads
            // no channel logo.
            ChannelRepository.currentChannel =
                ChannelRepository.channels.find { it.url == item.url }
        }

        val intent = Intent(this, PlayerActivity::class.java)

        intent.putExtra("url", item.url)
        intent.putExtra("content_type", item.type)
        intent.putExtra("name", item.title)
        intent.putExtra("cover", item.cover)

        startActivity(intent)
    }

    private inner class HistoryAdapter(
        private val items: List<HistoryItem>
    ) : RecyclerView.Adapter<HistoryAdapter.HistoryHolder>() {

        /**
         * The pattern is day/month/year followed by 24-hour time, applied to the stored
         * milliseconds.
         */
        private val dateFormat =
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        inner class HistoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.imgIcon)
            val name: TextView = itemView.findViewById(R.id.txtName)
            val date: TextView = itemView.findViewById(R.id.txtStatus)
            val type: TextView = itemView.findViewById(R.id.txtType)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history_card, parent, false)

            // Rows are made focusable so that the D-pad can reach and click them.
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.isClickable = true

            return HistoryHolder(view)
        }

        override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
            val item = items[position]

            holder.name.text = item.title
            holder.date.text = dateFormat.format(Date(item.date))
            // Any type other than live or movie is labelled as an episode, including an empty or
            // unknown type.
            holder.type.text = when (item.type) {
                "live" -> "TV"
                "movie" -> "PELÍCULA"
                else -> "EPISODIO"
            }
            holder.icon.load(item.cover)

            // The listener captures this row's item and is replaced on every bind, so a recycled
            // row plays its new item.
            holder.itemView.setOnClickListener {
                play(item)
            }
        }

        override fun getItemCount(): Int = items.size
    }
}

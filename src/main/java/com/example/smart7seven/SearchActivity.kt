/*
 * Filters the in-memory channel, movie and series repositories on every text change and opens the
 * picked result in its own screen. The adapter holds a mixed List<Any> and decides both the row
 * layout and the action by type. A new result type therefore needs a branch in onBindViewHolder
 * and in open.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load

/**
 * Searches the loaded channels, movies and series by name. Results are Channel, Movie or Series
 * items, listed in that order.
 */
class SearchActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search)

        val editSearch = findViewById<EditText>(R.id.editSearch)
        val recycler = findViewById<RecyclerView>(R.id.recyclerResults)

        recycler.layoutManager = LinearLayoutManager(this)
        // Starts with an empty adapter, so the list is set up before the first keystroke.
        recycler.adapter = SearchAdapter(emptyList())

        // Runs after every edit, deletions included, so the results always match the current text.
        editSearch.doAfterTextChanged { text ->

            val query = text?.toString()?.trim().orEmpty()

            // An empty text shows nothing rather than every item.
            val results: List<Any> =
                if (query.isEmpty()) {
                    emptyList()
                } else {
                    // Matching ignores case and finds the text anywhere in the name, so tv matches
                    // both Sports TV and Retv. Within each group, results keep repository order.
                    ChannelRepository.channels.filter { it.name.contains(query, true) } +
                        MovieRepository.movies.filter { it.name.contains(query, true) } +
                        SeriesRepository.series.filter { it.name.contains(query, true) }
                }

            // Each keystroke builds a new adapter, so the whole list is rebuilt.
            recycler.adapter = SearchAdapter(results)
        }

        // Focus starts in the field, so a remote can type at once.
        editSearch.requestFocus()
    }

    /**
     * Chooses the target screen by type; a channel also becomes the current channel before the
     * player opens.
     */
    private fun open(item: Any) {

        val intent = when (item) {

            is Channel -> {
                // No cover extra is sent, because PlayerActivity takes the logo from
                // currentChannel for live content.
                ChannelRepository.currentChannel = item

                Intent(this, PlayerActivity::class.java).apply {
                    putExtra("url", item.url)
                    putExtra("content_type", "live")
                    putExtra("name", item.name)
                }
            }

            is Movie -> MovieDetailsActivity.intent(this, item)

            is Series -> Intent(this, SeriesInfoActivity::class.java).apply {
                putExtra("series_id", item.seriesId)
            }

            else -> return
        }

        // Any other type has already returned, so nothing starts for it.
        startActivity(intent)
    }

    private inner class SearchAdapter(
        private val results: List<Any>
    ) : RecyclerView.Adapter<SearchAdapter.ResultHolder>() {

        inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.imgIcon)
            val name: TextView = itemView.findViewById(R.id.txtName)
            val type: TextView = itemView.findViewById(R.id.txtType)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_search, parent, false)

            // Focusable, so the D-pad can select results.
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.isClickable = true

            return ResultHolder(view)
        }

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            val item = results[position]

            when (item) {
                is Channel -> {
                    holder.name.text = item.name
                    holder.type.text = "TV"
                    holder.icon.load(item.logo)
                }
                is Movie -> {
                    holder.name.text = item.name
                    holder.type.text = "PELÍCULA"
                    holder.icon.load(item.cover)
                }
                is Series -> {
                    holder.name.text = item.name
                    holder.type.text = "SERIE"
                    holder.icon.load(item.cover)
                }
            }

            // Captures the bound item, so a recycled row opens its new result.
            holder.itemView.setOnClickListener {
                open(item)
            }
        }

        override fun getItemCount(): Int = results.size
    }
}

/*
 * Binds ContinueItem entries to movie tiles. Each tile loads its cover with Coil, shows a
 * watched-percentage bar, scales up when focused, and on click starts PlayerActivity with the
 * item's url, type, title, cover and saved position so playback can resume. The list is held as
 * given, neither copied nor observed.
 */
package com.example.smart7seven

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest

class ContinueAdapter(
    private val items: List<ContinueItem>
) : RecyclerView.Adapter<ContinueAdapter.ContinueViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ContinueViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie, parent, false)

        // Tiles must be focusable for remote-control navigation to reach them and for the focus
        // listener below to fire.
        view.isFocusable = true
        view.isFocusableInTouchMode = true

        return ContinueViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ContinueViewHolder,
        position: Int
    ) {

        val item = items[position]

        holder.title.text = item.title

        // The request is enqueued asynchronously and draws into the ImageView target when it
        // completes.
        val imageLoader = Coil.imageLoader(holder.cover.context)

        val request = ImageRequest.Builder(holder.cover.context)
            .data(item.cover)
            .target(holder.cover)
            .build()

        imageLoader.enqueue(request)

        // ========================
        // PROGRESS BAR
        // ========================

        holder.progress.visibility = View.VISIBLE

        // With max 100, the progress value reads directly as a percentage.
        holder.progress.max = 100

        if (item.duration > 0) {

            // Multiplying before dividing keeps precision in integer math. For example, position
            // 45000 and duration 90000 give 4500000 / 90000 = 50.
            val percent =
                ((item.position * 100) / item.duration).toInt()

            // The value is clamped in case position exceeds duration or is negative.
            holder.progress.progress =
                percent.coerceIn(0, 100)

        } else {

            // A zero or negative duration shows an empty bar and avoids dividing by zero.
            holder.progress.progress = 0
        }

        // =====================
        // FOCUS TV PROFESIONAL
        // =====================

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->

            if (hasFocus) {

                // A focused tile scales to 110% and rises to elevation 20, which is stronger than
                // the contact buttons.
                v.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .setDuration(150)
                    .start()

                v.elevation = 20f

            } else {

                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(150)
                    .start()

                v.elevation = 0f
            }
        }




        // ========================
        // CLICK RESUME
        // ========================

        holder.itemView.setOnClickListener {

            val intent =
                android.content.Intent(
                    holder.itemView.context,
                    PlayerActivity::class.java
                )

            // The extra keys must match what PlayerActivity reads; resume_position is passed as a
            // Long.
            intent.putExtra("url", item.url)
            intent.putExtra("content_type", item.type)
            intent.putExtra("name", item.title)
            intent.putExtra("cover", item.cover)
            intent.putExtra("resume_position", item.position)

            holder.itemView.context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {

        return items.size
    }

    /**
     * Looks up the cover, title and progress views once, when the holder is created, rather than
     * on every bind.
     */
    class ContinueViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val cover: ImageView =
            itemView.findViewById(R.id.imgCover)

        val title: TextView =
            itemView.findViewById(R.id.txtMovieName)

        val progress: ProgressBar =
            itemView.findViewById(R.id.progressContinue)
    }
}

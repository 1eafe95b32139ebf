/*
 * Shows a list of Series as cards with a title and a cover loaded through Coil's shared image
 * loader. Each card grows and lifts while it has focus, and a click passes its series to the
 * optional callback.
 */
package com.example.smart7seven

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest

/** Adaptador de la lista de series recomendadas. */
class RecommendedSeriesAdapter(
    private val series: List<Series>,
    private val onClicked: ((Series) -> Unit)? = null
) : RecyclerView.Adapter<RecommendedSeriesAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.imgCover)
        val title: TextView = view.findViewById(R.id.txtMovieName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recommended_series, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val serie = series[position]
        holder.title.text = serie.name

        val cover = holder.cover
        // Loads serie.cover into this holder's image view without blocking binding, fading it in
        // when it arrives.
        val loader = Coil.imageLoader(cover.context)
        val request = ImageRequest.Builder(cover.context)
            .data(serie.cover)
            .target(cover)
            .crossfade(true)
            .build()
        loader.enqueue(request)

        // A focused card scales to 105% and rises to translationZ 14 over 130 ms, and losing focus
        // returns it to scale 1 and Z 0; isSelected mirrors focus so selected-state drawables
        // react too.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.isSelected = hasFocus
            v.animate()
                .scaleX(if (hasFocus) 1.05f else 1f)
                .scaleY(if (hasFocus) 1.05f else 1f)
                .translationZ(if (hasFocus) 14f else 0f)
                .setDuration(130)
                .start()
        }

        // This is set again on each bind because holders are recycled, so the closure captures the
        // series now at this position; a null callback makes the click do nothing.
        holder.itemView.setOnClickListener {
            onClicked?.invoke(serie)
        }
    }

    override fun getItemCount(): Int = series.size
}

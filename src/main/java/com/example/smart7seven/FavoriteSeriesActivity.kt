/*
 * Shows the user's favorite series as a list with a detail panel, and opens the series screen for
 * the chosen entry. onCreate reloads the saved favorite IDs into FavoriteSeriesRepository, keeps
 * the SeriesRepository entries whose numeric ID is among them, and passes that list to
 * SeriesAdapter. Picking an entry stores it in selectedSeries, and loadInfo fetches extended
 * details on a background thread using Xtream credentials from the current playlist or from saved
 * preferences. Replies are applied on the UI thread only if selectedSeries still has the requested
 * ID, so late answers for earlier picks are dropped.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import org.json.JSONObject

class FavoriteSeriesActivity : FragmentActivity() {

    /**
     * Series shown in the detail panel and opened by the play button. It is null until something
     * is picked, and stays null when the list is empty. It is also the reference used to discard
     * stale loadInfo replies.
     */
    private var selectedSeries: Series? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_series)

        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        val txtSeriesCounter = findViewById<TextView>(R.id.txtSeriesCounter)
        val recyclerSeries = findViewById<RecyclerView>(R.id.recyclerSeries)

        val imgSelectedCover = findViewById<ImageView>(R.id.imgSelectedCover)
        val txtSelectedName = findViewById<TextView>(R.id.txtSelectedName)
        val txtSelectedMeta = findViewById<TextView>(R.id.txtSelectedMeta)
        val txtSelectedRating = findViewById<TextView>(R.id.txtSelectedRating)
        val txtSelectedPlot = findViewById<TextView>(R.id.txtSelectedPlot)
        val btnPlaySeries = findViewById<TextView>(R.id.btnPlaySeries)

        txtTitle.text = "FAVORITOS SERIES"

        // The in-memory set is replaced with the stored one rather than merged, so it matches
        // storage before the filter below reads it.
        FavoriteSeriesRepository.favorites.clear()
        FavoriteSeriesRepository.favorites.addAll(FavoriteSeriesStorage.load(this))

        // Keeps the order of SeriesRepository. A seriesId that does not parse as an Int can never
        // match and is dropped.
        val favoriteSeries = SeriesRepository.series.mapNotNull { serie ->
            val seriesIdInt = serie.seriesId.toIntOrNull()

            if (seriesIdInt != null && FavoriteSeriesRepository.favorites.contains(seriesIdInt)) {
                serie
            } else {
                null
            }
        }

        // Zero takes the plural form, like any count above one.
        txtSeriesCounter.text = when (favoriteSeries.size) {
            0 -> "0 SERIES"
            1 -> "1 SERIE"
            else -> "${favoriteSeries.size} SERIES"
        }

        recyclerSeries.layoutManager = LinearLayoutManager(this)

        // Sets selectedSeries before calling loadInfo so the reply's ID check matches this series.
        // The old cover is cleared so it does not stay visible while the new one loads.
        fun showBasic(serie: Series) {
            selectedSeries = serie

            txtSelectedName.text = serie.name
            txtSelectedMeta.text = "Cargando información..."
            txtSelectedRating.text = ""
            txtSelectedPlot.text = ""

            imgSelectedCover.setImageDrawable(null)

            imgSelectedCover.load(serie.cover) {
                crossfade(true)
            }

            loadInfo(
                serie = serie,
                titleView = txtSelectedName,
                metaView = txtSelectedMeta,
                ratingView = txtSelectedRating,
                plotView = txtSelectedPlot,
                coverView = imgSelectedCover
            )
        }

        fun openSeries(serie: Series) {
            val intent = Intent(this, SeriesInfoActivity::class.java)
            intent.putExtra("series_id", serie.seriesId)
            startActivity(intent)
        }

        // Does nothing while no series is selected.
        btnPlaySeries.setOnClickListener {
            selectedSeries?.let { serie ->
                openSeries(serie)
            }
        }

        // The first callback refreshes the detail panel. The second only records the selection,
        // without a new request, and moves focus to the play button.
        recyclerSeries.adapter = SeriesAdapter(
            favoriteSeries,
            { serie ->
                showBasic(serie)
            },
            { serie ->
                selectedSeries = serie
                btnPlaySeries.requestFocus()
            }
        )

        if (favoriteSeries.isNotEmpty()) {
            showBasic(favoriteSeries.first())

            // View holders exist only after the first layout pass, so focusing row 0 is deferred.
            // If the holder is still missing, no row gets focus.
            recyclerSeries.post {
                val viewHolder = recyclerSeries.findViewHolderForAdapterPosition(0)
                viewHolder?.itemView?.requestFocus()
            }
        } else {
            txtSelectedName.text = "SIN FAVORITOS"
            txtSelectedMeta.text = "Añade series a favoritos para verlas aquí."
            txtSelectedRating.text = ""
            txtSelectedPlot.text = ""
        }
    }

    /**
     * Fills the given views with details for serie from the Xtream series-info call. Without a
     * full set of credentials it writes fallback text at once and makes no request.
     */
    private fun loadInfo(
        serie: Series,
        titleView: TextView,
        metaView: TextView,
        ratingView: TextView,
        plotView: TextView,
        coverView: ImageView
    ) {
        val selectedPlaylistId = PlaylistRepository.selectedPlaylistId

        // A non-blank selected ID that matches no playlist gives null here, which sends every
        // credential to the preferences fallback. With no selected ID, the first playlist whose
        // type is Xtream in any letter case is used.
        val selectedPlaylist = if (selectedPlaylistId.isNotBlank()) {
            PlaylistRepository.playlists.firstOrNull { playlist ->
                playlist.id == selectedPlaylistId
            }
        } else {
            PlaylistRepository.playlists.firstOrNull { playlist ->
                playlist.type.equals("Xtream", ignoreCase = true)
            }
        }

        val prefs = getSharedPreferences("xtream", MODE_PRIVATE)

        // Each credential falls back on its own, so the server may come from the playlist while
        // the password comes from preferences. Trailing slashes are trimmed so a server ending in
        // '/' and one without give the same value.
        val server = selectedPlaylist
            ?.server
            ?.trimEnd('/')
            ?.takeIf { value ->
                value.isNotBlank()
            }
            ?: prefs.getString("server", "")
                ?.trimEnd('/')
            ?: ""

        val username = selectedPlaylist
            ?.username
            ?.takeIf { value ->
                value.isNotBlank()
            }
            ?: prefs.getString("username", "")
            ?: ""

        val password = selectedPlaylist
            ?.password
            ?.takeIf { value ->
                value.isNotBlank()
            }
            ?: prefs.getString("password", "")
            ?: ""

        if (server.isBlank() || username.isBlank() || password.isBlank()) {
            metaView.text = "SERIE FAVORITA"
            plotView.text = "Información ampliada no disponible."
            return
        }

        // Captured before the thread starts so the UI-thread check compares against the series
        // this request was made for.
        val requestedSeriesId = serie.seriesId

        Thread {
            try {
                val json = XtreamApi.getSeriesInfo(
                    server,
                    username,
                    password,
                    requestedSeriesId
                )

                // On a null or blank reply nothing is updated, so the panel keeps the loading text
                // set by showBasic.
                if (json.isNullOrBlank()) return@Thread

                val root = JSONObject(json)
                val info = root.optJSONObject("info")

                val plot = info?.optString("plot")
                    ?.takeIf { value -> value.isNotBlank() }
                    ?: "Sin descripción disponible."

                val cover = info?.optString("cover")
                    ?.takeIf { value -> value.isNotBlank() }
                    ?: serie.cover

                val name = info?.optString("name")
                    ?.takeIf { value -> value.isNotBlank() }
                    ?: serie.name

                val genre = info?.optString("genre")
                    ?.takeIf { value -> value.isNotBlank() }
                    ?: ""

                // episode_run_time is preferred over duration.
                val duration = info?.optString("episode_run_time")
                    ?.takeIf { value -> value.isNotBlank() }
                    ?: info?.optString("duration")
                        ?.takeIf { value -> value.isNotBlank() }
                    ?: ""

                // A rating of "0" counts as missing.
                val rating = info?.optString("rating")
                    ?.takeIf { value -> value.isNotBlank() && value != "0" }
                    ?: info?.optString("")
                        ?.takeIf { value -> value.isNotBlank() && value != "0" }
                    ?: ""

                // Both date fields are cut to their first four characters, so a date beginning
                // with a four-digit year keeps only the year. The year field is used as is.
                val year = info?.optString("releaseDate")
                    ?.takeIf { value -> value.isNotBlank() }
                    ?.take(4)
                    ?: info?.optString("release_date")
                        ?.takeIf { value -> value.isNotBlank() }
                        ?.take(4)
                    ?: info?.optString("year")
                        ?.takeIf { value -> value.isNotBlank() }
                    ?: ""

                val meta = mutableListOf<String>()

                if (genre.isNotBlank()) {
                    meta.add(genre)
                }

                if (year.isNotBlank()) {
                    meta.add(year)
                }

                // A duration made only of digits is taken as minutes: 45 becomes "45 min", while
                // 45m is kept unchanged.
                if (duration.isNotBlank()) {
                    meta.add(
                        if (duration.all { character ->
                                character.isDigit()
                            }
                        ) {
                            "$duration min"
                        } else {
                            duration
                        }
                    )
                }

                // Views must be changed on the main thread, so the results are posted there.
                runOnUiThread {
                    // Ignore results for a series that is no longer selected
                    if (selectedSeries?.seriesId != requestedSeriesId) {
                        return@runOnUiThread
                    }

                    titleView.text = name
                    metaView.text = if (meta.isEmpty()) {
                        "SERIE FAVORITA"
                    } else {
                        meta.joinToString("  •  ")
                    }
                    ratingView.text = if (rating.isBlank()) "" else rating
                    plotView.text = plot

                    if (cover.isNotBlank()) {
                        coverView.load(cover) {
                            crossfade(true)
                        }
                    }
                }

            } catch (_: Exception) {
                // Any failure in the request or in JSON parsing writes fallback texts, under the
                // same stale-selection check.
                runOnUiThread {
                    if (selectedSeries?.seriesId != requestedSeriesId) {
                        return@runOnUiThread
                    }

                    metaView.text = "SERIE FAVORITA"
                    ratingView.text = ""
                    plotView.text = "Sin descripción disponible."
                }
            }
        }.start()
    }
}

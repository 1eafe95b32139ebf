/*
 * Shows one series fetched through XtreamApi. It reads the series id from the launching intent,
 * lets the user toggle and persist its favourite state, and takes server credentials from the
 * selected playlist or from older shared preferences. It then loads the series info on a
 * background thread and parses the JSON into per-season lists of pipe-joined episode strings,
 * which addEpisode builds. Back on the UI thread it loads the cover with Coil, fills the title and
 * plot, and adds one focusable "TEMP." button per season sorted by number. It then shows the first
 * season's episodes in an EpisodeAdapter. Any exception during fetch or parse ends in a toast
 * carrying its message.
 */
package com.example.smart7seven

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import org.json.JSONArray
import org.json.JSONObject

class SeriesInfoActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_series_info)

        val imgCover = findViewById<ImageView>(R.id.imgCover)
        val btnFavorite = findViewById<Button>(R.id.btnFavoriteSeries)
        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        val txtDescription = findViewById<TextView>(R.id.txtDescription)
        val containerSeasons = findViewById<LinearLayout>(R.id.containerSeasons)
        val recycler = findViewById<RecyclerView>(R.id.recyclerEpisodes)

        recycler.layoutManager = LinearLayoutManager(this)

        // orEmpty turns a missing extra into "", so the single blank check below rejects both an
        // absent and an empty id.
        val seriesId = intent.getStringExtra("series_id").orEmpty()
        Log.d("SERIES_ID", "ID recibido = $seriesId")

        if (seriesId.isBlank()) {
            Toast.makeText(this, "No se recibió el ID de la serie", Toast.LENGTH_LONG).show()
            return
        }
        // A non-numeric id still loads the series, because the request uses the string form; only
        // favourites need the Int, so a null here leaves the button without a click listener.
        val seriesIdInt = seriesId.toIntOrNull()

// ======================
// FAVORITOS EN SERIES INFO
// ======================

        fun updateFavoriteButton() {
            // Always false when the id is not numeric, so such a series always shows the unstarred
            // label.
            val isFav = seriesIdInt != null &&
                    FavoriteSeriesRepository.favorites.contains(seriesIdInt)

            btnFavorite.alpha = 1f

            btnFavorite.text = if (isFav) {
                "★  FAVORITO"
            } else {
                "☆  FAVORITO"
            }
        }


        // Runs once before any click, so the label reflects the stored favourites as soon as the
        // screen opens.
        updateFavoriteButton()

        if (seriesIdInt != null) {
            // Toggles membership, refreshes the label, then saves, so storage always receives the
            // set after the change.
            btnFavorite.setOnClickListener {
                if (FavoriteSeriesRepository.favorites.contains(seriesIdInt)) {
                    FavoriteSeriesRepository.favorites.remove(seriesIdInt)
                } else {
                    FavoriteSeriesRepository.favorites.add(seriesIdInt)
                }

                updateFavoriteButton()

                FavoriteSeriesStorage.save(this)
            }
        }


        // Cargar la playlist activa desde PlaylistRepository
        val selectedPlaylistId = PlaylistRepository.selectedPlaylistId
        // An explicitly selected playlist id wins; otherwise the first playlist whose type equals
        // "Xtream" in any case is used. Either branch may yield null, and then every credential
        // falls back to prefs.
        val activePlaylist = if (!selectedPlaylistId.isNullOrBlank()) {
            PlaylistRepository.playlists.firstOrNull { it.id == selectedPlaylistId }
        } else {
            PlaylistRepository.playlists.firstOrNull {
                it.type.equals("Xtream", ignoreCase = true)
            }
        }

        // Compatibilidad: si existe login antiguo, usarlo también
        val prefs = getSharedPreferences("xtream", MODE_PRIVATE)

        val server = activePlaylist?.server
            ?.trimEnd('/')
            ?.takeIf { it.isNotBlank() }
            ?: prefs.getString("server", "")?.trimEnd('/').orEmpty()

        val username = activePlaylist?.username
            ?.takeIf { it.isNotBlank() }
            ?: prefs.getString("username", "").orEmpty()

        val password = activePlaylist?.password
            ?.takeIf { it.isNotBlank() }
            ?: prefs.getString("password", "").orEmpty()

        Log.d(
            "SERIES_PLAYLIST",
            "playlistId=${activePlaylist?.id ?: "legacy"} server=$server username=$username"
        )

        // Stops before any network work; the favourite button set up above keeps working.
        if (server.isBlank() || username.isBlank() || password.isBlank()) {
            Toast.makeText(
                this,
                "No se encontraron las credenciales de la playlist",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // The request and parsing run off the main thread, and every view change below is posted
        // back through runOnUiThread.
        Thread {
            try {
                val json = XtreamApi.getSeriesInfo(
                    server = server,
                    username = username,
                    password = password,
                    seriesId = seriesId
                )

                Log.d("SERIES_RESPONSE", json ?: "NULL")

                if (json.isNullOrBlank()) {
                    Log.e("SERIES", "La API devolvió JSON vacío")

                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "No se pudo cargar la información de la serie",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    // Leaves only the Runnable lambda, not onCreate, which has already returned.
                    return@Thread
                }

                // Text that is not a JSON object makes this throw, which lands in the catch below
                // and shows as a toast.
                val rootObj = JSONObject(json)

                val infoObj = rootObj.optJSONObject("info")

                // A missing "info" object or a blank name gives "Serie"; cover and plot become ""
                // in the same cases.
                val title = infoObj
                    ?.optString("name")
                    ?.takeIf { it.isNotBlank() }
                    ?: "Serie"

                val cover = infoObj
                    ?.optString("cover")
                    .orEmpty()

                val plot = infoObj
                    ?.optString("plot")
                    .orEmpty()

                Log.d("SERIES_INFO", "title=$title")
                Log.d("SERIES_INFO", "cover=$cover")

                // Insertion order is kept, but the order shown on screen comes from the sort into
                // seasonKeys.
                val episodesBySeason = linkedMapOf<String, MutableList<String>>()

                val episodesRaw = rootObj.opt("episodes")

                Log.d(
                    "SERIES_EPISODES_TYPE",
                    episodesRaw?.javaClass?.simpleName ?: "NULL"
                )

                // Handles two response shapes: an object keyed by season, each key holding an
                // array of episodes, or a flat array where each episode names its own season.
                if (episodesRaw is JSONObject) {
                    val seasons = episodesRaw.keys()

                    while (seasons.hasNext()) {
                        val season = seasons.next()
                        // A season whose value is not an array is skipped before getOrPut, so it
                        // never gets a key or a button.
                        val seasonArray = episodesRaw.optJSONArray(season) ?: continue

                        // The list is created even if addEpisode rejects every episode, so a
                        // season can show a button with zero episodes.
                        val list = episodesBySeason.getOrPut(season) {
                            mutableListOf()
                        }

                        for (i in 0 until seasonArray.length()) {
                            val episodeObj = seasonArray.optJSONObject(i) ?: continue

                            addEpisode(
                                seasonEpisodes = list,
                                season = season,
                                episode = episodeObj
                            )
                        }
                    }

                } else if (episodesRaw is JSONArray) {
                    for (i in 0 until episodesRaw.length()) {
                        val episodeObj =
                            episodesRaw.optJSONObject(i) ?: continue

                        // Episodes with a missing or blank season field are grouped under "1".
                        val season = episodeObj
                            .optString("season")
                            .ifBlank { "1" }

                        val list = episodesBySeason.getOrPut(season) {
                            mutableListOf()
                        }

                        addEpisode(
                            seasonEpisodes = list,
                            season = season,
                            episode = episodeObj
                        )
                    }
                }

                Log.d(
                    "SERIES_SEASONS",
                    "Temporadas encontradas = ${episodesBySeason.keys}"
                )

                Log.d(
                    "SERIES_EPISODES_COUNT",
                    "Total episodios = ${episodesBySeason.values.sumOf { it.size }}"
                )

                // Numeric keys sort by value and non-numeric ones sort last at Int.MAX_VALUE,
                // keeping their map order because the sort is stable. For example,
                // "10","2","x","1" becomes "1","2","10","x", which plain string order would not
                // give.
                val seasonKeys = episodesBySeason.keys.sortedWith(
                    compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }
                )

                // Defined on the worker thread but called only from the runOnUiThread block and
                // from button clicks, because it touches views.
                fun showSeason(seasonKey: String) {
                    val episodes = episodesBySeason[seasonKey].orEmpty()

                    Log.d(
                        "SERIES_SEASON",
                        "Mostrando temporada $seasonKey${episodes.size} episodios"
                    )

                    // A fresh adapter replaces the old one on every season change; an unknown key
                    // yields an empty list rather than null.
                    recycler.adapter = EpisodeAdapter(
                        episodes = episodes,
                        server = server,
                        username = username,
                        password = password
                    )

                    // Cambiar color de temporadas seleccionada
                    for (i in 0 until containerSeasons.childCount) {
                        val child = containerSeasons.getChildAt(i)
                        // Each season button carries its key in its tag, so the highlight follows
                        // the key, not the child position.
                        val season = child.tag as? String

                        if (season == seasonKey) {
                            child.setBackgroundResource(
                                R.drawable.series_season_selected
                            )
                        } else {
                            child.setBackgroundResource(
                                R.drawable.series_season_selector
                            )
                        }
                    }
                }

                runOnUiThread {
                    if (cover.isNotBlank()) {
                        val imageLoader = Coil.imageLoader(imgCover.context)

                        val request = ImageRequest.Builder(imgCover.context)
                            .data(cover)
                            .target(imgCover)
                            .build()

                        imageLoader.enqueue(request)
                    }

                    txtTitle.text = title
                    txtDescription.text = plot

                    // Clears any earlier buttons before one is added per season key.
                    containerSeasons.removeAllViews()

                    // The return must come before seasonKeys.first() below, which throws on an
                    // empty list; an empty adapter is still set so the list shows nothing.
                    if (seasonKeys.isEmpty()) {
                        Log.e("SERIES", "No se encontraron temporadas")

                        Toast.makeText(
                            this,
                            "La serie no devuelve temporadas o capítulos",
                            Toast.LENGTH_LONG
                        ).show()

                        recycler.adapter = EpisodeAdapter(
                            episodes = emptyList(),
                            server = server,
                            username = username,
                            password = password
                        )

                        return@runOnUiThread
                    }

                    // Crear botones TEMP.
                    seasonKeys.forEach { seasonKey ->
                        val button = TextView(this).apply {
                            text = "TEMP. $seasonKey"
                            // showSeason matches this tag to decide which button gets the selected
                            // background.
                            tag = seasonKey

                            textSize = 15f
                            setTextColor(Color.WHITE)
                            gravity = Gravity.CENTER

                            // setPadding and setMargins take raw pixels, so these sizes do not
                            // scale with screen density.
                            setPadding(25, 14, 25, 14)

                            isFocusable = true
                            isFocusableInTouchMode = true
                            isClickable = true

                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                setMargins(0, 4, 14, 4)
                            }

                            setBackgroundResource(
                                R.drawable.series_season_selector
                            )

                            // Focus growth gives visible feedback for focus-based navigation:
                            // focused buttons scale to 1.05 at full alpha, unfocused ones return
                            // to 1.0 at 0.90. Buttons that have never lost focus stay at alpha 1.
                            setOnFocusChangeListener { view, hasFocus ->
                                if (hasFocus) {
                                    view.animate()
                                        .scaleX(1.05f)
                                        .scaleY(1.05f)
                                        .setDuration(120)
                                        .start()

                                    view.alpha = 1f
                                } else {
                                    view.animate()
                                        .scaleX(1.0f)
                                        .scaleY(1.0f)
                                        .setDuration(120)
                                        .start()

                                    view.alpha = 0.90f
                                }
                            }

                            setOnClickListener {
                                showSeason(seasonKey)
                            }
                        }

                        containerSeasons.addView(button)
                    }

                    // seasonKeys is non-empty here, so the lowest-sorted season is shown first and
                    // its button receives focus.
                    val firstSeason = seasonKeys.first()
                    showSeason(firstSeason)

                    if (containerSeasons.childCount > 0) {
                        containerSeasons.getChildAt(0).requestFocus()
                    }
                }

            } catch (e: Exception) {
                // Catches parse errors and exceptions from XtreamApi alike; a null message appears
                // as "null" in the toast text.
                Log.e("SERIES_EXCEPTION", "Error cargando serie", e)

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Error al cargar la serie: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }.start()
    }
    /**
     * Builds one episode record and appends it. The title comes from "title", then "name", then
     * "Episodio"; the id from "id", then "episode_id"; the extension from "container_extension",
     * then "extension". Episodes without any id are logged and dropped.
     */
    private fun addEpisode(
        seasonEpisodes: MutableList<String>,
        season: String,
        episode: JSONObject
    ) {
        val episodeTitle =
            episode.optString("title").ifBlank {
                episode.optString("name").ifBlank {
                    "Episodio"
                }
            }

        val episodeId =
            episode.optString("id").ifBlank {
                episode.optString("episode_id")
            }

        // The extension may stay empty, giving a record that ends in a bare separator, for example
        // "1|Pilot|123|".
        val extension =
            episode.optString("container_extension").ifBlank {
                episode.optString("extension")
            }.ifBlank {
                ""
            }

        if (episodeId.isBlank()) {
            Log.w("SERIES_EPISODE", "Episodio sin ID: $episode")
            return
        }

        // Formato: temporada|título|id|extensión
        seasonEpisodes.add(
            "$season|$episodeTitle|$episodeId|$extension"
        )
    }
}

/*
 * Shows a TV browsing screen for the selected playlist: a category list on one side, the channels
 * of the chosen category on the other, and a muted preview player. On creation it reloads the
 * category and channel repositories from storage for the playlist, builds the lists, selects the
 * first category and asks EpgRepository to fetch guide data, redrawing the channel list when that
 * finishes. Category clicks call loadChannels, which swaps in a new ChannelAdapter, while
 * dispatchKeyEvent, isChildOf and the two focus helpers move D-pad focus between the lists. The
 * lifecycle methods cancel pending handler work, resume or release the player and stop EPG
 * auto-update.
 */
package com.example.smart7seven

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LiveTvActivity : FragmentActivity() {

    private lateinit var recyclerCategories: RecyclerView
    private lateinit var recyclerChannels: RecyclerView

    private lateinit var txtTitle: TextView
    private lateinit var previewPlayerView: PlayerView
    private lateinit var previewPlayer: ExoPlayer

    private lateinit var txtChannelName: TextView
    private lateinit var txtCurrentTime: TextView
    private lateinit var txtCurrentProgram: TextView
    private lateinit var txtNextTime: TextView
    private lateinit var txtNextProgram: TextView
    private lateinit var progressEpg: ProgressBar

    /**
     * Index of the last clicked category within displayedCategories; indexOf yields -1 if the
     * category is missing, which focusSelectedCategory later clamps to 0.
     */
    private var selectedCategoryPosition = 0

    /**
     * Null while the chosen category has no channels; the EPG completion callback only refreshes
     * this adapter, so nothing is redrawn in that case.
     */
    private var currentChannelAdapter: ChannelAdapter? = null

    /**
     * Posts to the main thread, so removeCallbacks in onPause and onDestroy acts on the same queue
     * that any audioRunnable would run on.
     */
    private val previewHandler = Handler(Looper.getMainLooper())

    private var audioRunnable: Runnable? = null
    private var currentPreviewUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake for as long as this window is shown, as playback alone does not
        // stop the screen timing out.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        setContentView(R.layout.activity_live_tv)

        val playlistId = PlaylistRepository.selectedPlaylistId

        // Returns before any view lookup, so the lateinit view and player fields stay unset;
        // onDestroy checks isInitialized for exactly that reason.
        if (playlistId.isBlank()) {
            Toast.makeText(
                this,
                "No hay ninguna playlist seleccionada",
                Toast.LENGTH_LONG
            ).show()

            finish()
            return
        }

        Log.d("LIVE_TV", "Playlist seleccionada: $playlistId")

        // The shared repositories are cleared before refilling, so they hold only this playlist's
        // data and never entries left from a previous one.
        CategoryRepository.categories.clear()
        CategoryRepository.categories.addAll(
            CategoryStorage.loadCategories(
                this,
                playlistId
            )
        )

        ChannelRepository.channels.clear()
        ChannelRepository.channels.addAll(
            ChannelStorage.loadChannels(
                this,
                playlistId
            )
        )

        Log.d(
            "LIVE_TV",
            "Categorías cargadas=${CategoryRepository.categories.size}"
        )

        Log.d(
            "LIVE_TV",
            "Canales cargados=${ChannelRepository.channels.size}"
        )

        recyclerCategories = findViewById(R.id.recyclerCategories)
        recyclerChannels = findViewById(R.id.recyclerChannels)

        txtTitle = findViewById(R.id.txtTitle)
        previewPlayerView = findViewById(R.id.previewPlayer)

        txtChannelName = findViewById(R.id.txtChannelName)
        txtCurrentTime = findViewById(R.id.txtCurrentTime)
        txtCurrentProgram = findViewById(R.id.txtCurrentProgram)

        txtNextTime = findViewById(R.id.txtNextTime)
        txtNextProgram = findViewById(R.id.txtNextProgram)

        progressEpg = findViewById(R.id.progressEpg)

       recyclerCategories.setBackgroundColor(

    android.graphics.Color.RED

)

        // Hides the playback controls so D-pad keys go to the lists rather than to the player.
        previewPlayerView.useController = false

        // Network wake mode keeps the CPU and Wi-Fi awake while streaming; the noisy-audio flag
        // pauses playback when the audio output is unplugged.
        previewPlayer = ExoPlayer.Builder(this)

            .setWakeMode(
                C.WAKE_MODE_NETWORK
            )

            .setHandleAudioBecomingNoisy(true)

            .build()

        // Volume 0 keeps the preview silent.
        previewPlayer.volume = 0f

        previewPlayerView.player = previewPlayer

        // The adapter gets a fresh load from storage, not the repository list, and works on its
        // own mutable copy, so indexes from indexOf refer to that copy.
        val categories =
            CategoryStorage.loadCategories(
                this,
                playlistId
            )

        val displayedCategories =
            categories.toMutableList()

        Log.d(
            "LIVE_TV",
            "Categorías=${categories.size}"
        )

        recyclerCategories.layoutManager =
            LinearLayoutManager(this)

       recyclerCategories.adapter =
    CategoryAdapter(
        categories = displayedCategories,
        onClick = { category ->

            selectedCategoryPosition =
                displayedCategories.indexOf(category)

            txtTitle.text =
                "TV EN VIVO - ${category.category_name}"

            loadChannels(category.category_id)
        }
    )

        // Auto-selects the first category; selectedCategoryPosition is already 0, so
        // left-navigation focus matches it.
        if (displayedCategories.isNotEmpty()) {

            val firstCategory =
                displayedCategories.first()

            txtTitle.text =
                "TV EN VIVO - ${firstCategory.category_name}"

            loadChannels(firstCategory.category_id)
        }

        val selectedPlaylist =
            PlaylistRepository.getSelectedPlaylist()

        // The EPG fetch needs the playlist's server credentials and at least one channel;
        // otherwise the guide is not requested at all.
        if (
            selectedPlaylist != null &&
            ChannelRepository.channels.isNotEmpty()
        ) {

            EpgRepository.updateAll(
                playlistId = playlistId,
                channels = ChannelRepository.channels,
                server = selectedPlaylist.server,
                username = selectedPlaylist.username,
                password = selectedPlaylist.password
            ) {

                Log.d(
                    "LIVE_TV",
                    "EPG cargado para todos los canales"
                )

                currentChannelAdapter
                    ?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Keeps only channels whose categoryId equals the given id exactly; an id with no matches
     * empties the channel list.
     */
    private fun loadChannels(categoryId: String) {

        val channelsFiltered =
            ChannelRepository.channels
                .filter {
                    it.categoryId == categoryId
                }

        Log.d(
            "LIVE_TV",
            "Categoría=$categoryId canales=${channelsFiltered.size}"
        )

        if (channelsFiltered.isEmpty()) {

            Toast.makeText(
                this,
                "No hay canales",
                Toast.LENGTH_SHORT
            ).show()

            // Clearing the adapter makes focusCurrentChannel return early, so pressing right from
            // categories leaves focus where it is.
            currentChannelAdapter = null

            recyclerChannels.adapter = null

            return
        }

        recyclerChannels.layoutManager =
            LinearLayoutManager(this)

        currentChannelAdapter =
            ChannelAdapter(
                channels = channelsFiltered,
                isTv = true,
                onPreviewRequested = { _, _ ->
                },
                onNavigateLeft = {
                    focusSelectedCategory()
                }
            )

        recyclerChannels.adapter =
            currentChannelAdapter

        // Posted so it runs after the new adapter has been laid out; before layout
        // findViewHolderForAdapterPosition returns null and nothing would get focus.
        recyclerChannels.post {

            recyclerChannels
                .findViewHolderForAdapterPosition(0)
                ?.itemView
                ?.requestFocus()
        }
    }

    // D-pad left/right moves focus between the category and channel lists
    override fun dispatchKeyEvent(
        event: KeyEvent
    ): Boolean {

        // Only the first key-down is handled; key-ups and held-key repeats fall through to the
        // default focus search.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0
        ) {

            val focused =
                currentFocus

            when (event.keyCode) {

                KeyEvent.KEYCODE_DPAD_LEFT -> {

                    if (
                        isChildOf(
                            focused,
                            recyclerChannels
                        )
                    ) {
                        focusSelectedCategory()
                        return true
                    }
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {

                    if (
                        isChildOf(
                            focused,
                            recyclerCategories
                        )
                    ) {
                        focusCurrentChannel()
                        return true
                    }
                }
            }
        }

        return super.dispatchKeyEvent(
            event
        )
    }

    /**
     * Walks up the parent chain comparing by identity; a null view gives false, and the walk ends
     * when a parent is not a View, such as the window root.
     */
    private fun isChildOf(
        view: View?,
        parent: View
    ): Boolean {

        var current = view

        while (current != null) {

            if (current === parent) {
                return true
            }

            current =
                current.parent
                        as? View
        }

        return false
    }

    /**
     * Moves focus back to the last selected category, scrolling first so its row exists.
     */
    private fun focusSelectedCategory() {

        val adapter =
            recyclerCategories.adapter

        val count =
            adapter?.itemCount ?: 0

        if (count <= 0) {

            recyclerCategories.requestFocus()
            return
        }

        // Clamps a stale index to the list, e.g. position 7 with 5 categories gives 4, and -1
        // gives 0.
        val targetPosition =
            selectedCategoryPosition
                .coerceIn(
                    0,
                    count - 1
                )

        recyclerCategories
            .scrollToPosition(
                targetPosition
            )

        // Deferred until after the scroll has laid out the target row.
        recyclerCategories.post {

            val holder =
                recyclerCategories
                    .findViewHolderForAdapterPosition(
                        targetPosition
                    )

            // If the row is not bound or refuses focus, the RecyclerView itself takes focus so
            // focus never stays in the channel list.
            if (
                holder?.itemView
                    ?.requestFocus() != true
            ) {

                recyclerCategories
                    .requestFocus()
            }
        }
    }

    /**
     * Focuses the first visible channel rather than a remembered one, so returning to a scrolled
     * list keeps its scroll position.
     */
    private fun focusCurrentChannel() {

        val adapter =
            recyclerChannels.adapter
                ?: return

        if (
            adapter.itemCount == 0
        ) {
            return
        }

        val layoutManager =
            recyclerChannels.layoutManager
                    as? LinearLayoutManager

        val targetPosition =
            (
                    layoutManager
                        ?.findFirstVisibleItemPosition()
                        ?: 0
                    ).let {

                // NO_POSITION is returned when nothing is laid out; mapping it to 0 keeps coerceIn
                // from ever getting a negative target.
                if (it == RecyclerView.NO_POSITION) 0
                else it

            }.coerceIn(
                0,
                adapter.itemCount - 1
            )

        recyclerChannels
            .scrollToPosition(
                targetPosition
            )

        recyclerChannels.post {

            val holder =
                recyclerChannels
                    .findViewHolderForAdapterPosition(
                        targetPosition
                    )

            if (
                holder?.itemView
                    ?.requestFocus() != true
            ) {

                recyclerChannels
                    .requestFocus()
            }
        }
    }

    /**
     * Pending audio work is cancelled so it cannot run while the activity is in the background.
     */
    override fun onPause() {

        super.onPause()

        audioRunnable?.let {

            previewHandler.removeCallbacks(it)
        }
    }

    override fun onResume() {

        super.onResume()

        // Resumes only when the player exists and a preview URL has been recorded; failures are
        // logged rather than crashing the resume.
        if (
            ::previewPlayer.isInitialized &&
            currentPreviewUrl != null
        ) {

            try {

                if (
                    !previewPlayer.isPlaying
                ) {

                    previewPlayer.play()
                }

            } catch (e: Exception) {

                Log.e(
                    "LIVE_TV",
                    "Error reanudando preview",
                    e
                )
            }
        }
    }

    override fun onDestroy() {

        audioRunnable?.let {

            previewHandler.removeCallbacks(it)
        }

        // Auto-update is stopped for whatever playlist id is selected at this point; a blank id
        // skips the call.
        if (
            PlaylistRepository
                .selectedPlaylistId
                .isNotBlank()
        ) {

            EpgRepository.stopAutoUpdate(
                PlaylistRepository
                    .selectedPlaylistId
            )
        }

        if (
            ::previewPlayer.isInitialized
        ) {

            try {

                // Stops, clears and releases the player in that order; any exception is logged so
                // the remaining teardown still runs.
                previewPlayer.stop()
                previewPlayer.clearMediaItems()
                previewPlayer.release()

            } catch (e: Exception) {

                Log.e(
                    "LIVE_TV",
                    "Error liberando ExoPlayer",
                    e
                )
            }
        }

        if (::previewPlayerView.isInitialized) {
            // Detaches the released player from the view so the view holds no reference to it.
            previewPlayerView.player = null
        }

        super.onDestroy()
    }
}

/*
 * Drives full-screen playback from intent extras and, for live channels, a quick menu over the
 * picture. onCreate reads the extras, attaches the shared player and records the start in history.
 * onResume reloads the stream when needed and seeks; onPause stores the position of non-live
 * content and pauses. The overlay switches between a horizontal channel strip, a
 * category-and-channel side menu and a guide. Picking a channel anywhere goes through playChannel,
 * which swaps url, name and cover and restarts playback in place.
 */
package com.example.smart7seven

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load

/**
 * Full-screen player for live channels, movies and episodes. It plays through SharedPlayerManager
 * and only pauses and detaches on leaving, never releases: the live TV screen below takes the same
 * player back for its preview.
 */
class PlayerActivity : FragmentActivity() {

    /**
     * Public because ChannelLogoListener shows and hides it.
     */
    lateinit var imgChannelLogo: ImageView

    private lateinit var playerView: PlayerView
    private lateinit var layoutOverlay: View
    private lateinit var layoutSideMenu: View
    private lateinit var recyclerQuickChannels: RecyclerView
    private lateinit var recyclerFloatingCategories: RecyclerView
    private lateinit var recyclerFloatingChannels: RecyclerView

    /**
     * url, name and cover describe what is playing now and change when playChannel switches
     * channel. playChannel never changes contentType.
     */
    private var url = ""
    private var name = ""
    private var cover = ""
    private var contentType = ""
    /**
     * Where a movie or episode starts. It is set from the extra and refreshed in onPause, so a
     * resume that reloads the stream goes back to this point.
     */
    private var resumePosition = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        imgChannelLogo = findViewById(R.id.imgChannelLogo)
        layoutOverlay = findViewById(R.id.layoutOverlay)
        layoutSideMenu = findViewById(R.id.layoutSideMenu)
        recyclerQuickChannels = findViewById(R.id.recyclerQuickChannels)
        recyclerFloatingCategories = findViewById(R.id.recyclerFloatingCategories)
        recyclerFloatingChannels = findViewById(R.id.recyclerFloatingChannels)

        url = intent.getStringExtra("url").orEmpty()
        // ChannelAdapter sends the name as channel_name, every other caller as name.
        name = intent.getStringExtra("name")
            ?: intent.getStringExtra("channel_name").orEmpty()
        cover = intent.getStringExtra("cover").orEmpty()
        contentType = intent.getStringExtra("content_type").orEmpty()
        // A missing or zero value means starting from the beginning, since onResume seeks only for
        // a positive position.
        resumePosition = intent.getLongExtra("resume_position", 0L)

        playerView.keepScreenOn = true
        // Live streams have no timeline, so OK opens the quick menu instead of the controller.
        playerView.useController = contentType != "live"
        SharedPlayerManager.attach(playerView, this, 1f)

        recyclerQuickChannels.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerFloatingCategories.layoutManager = LinearLayoutManager(this)
        recyclerFloatingChannels.layoutManager = LinearLayoutManager(this)

        // The Channels, Favourites and History buttons each swap the strip's list: the current
        // category, favourites matched by stream id, or live history. Groups and Guide open the
        // side menu instead.
        findViewById<View>(R.id.btnQuickChannels).setOnClickListener {
            showQuickChannels(categoryChannels())
        }
        findViewById<View>(R.id.btnQuickFavorites).setOnClickListener {
            showQuickChannels(
                ChannelRepository.channels.filter { FavoriteRepository.favorites.contains(it.streamId) }
            )
        }
        findViewById<View>(R.id.btnQuickGroups).setOnClickListener {
            showGroups()
        }
        findViewById<View>(R.id.btnQuickGuide).setOnClickListener {
            showGuide()
        }
        findViewById<View>(R.id.btnQuickHistory).setOnClickListener {
            showQuickChannels(historyChannels())
        }

        // On touch screens a tap on the picture opens or closes the quick menu of a live channel.
        playerView.setOnTouchListener { _, event ->
            if (contentType != "live") return@setOnTouchListener false
            // Only lifting the finger toggles, so one tap changes the menu once. Returning true
            // consumes every touch event on live content.
            if (event.action == MotionEvent.ACTION_UP) {
                if (layoutOverlay.visibility == View.VISIBLE) hideQuickMenu() else showQuickMenu()
            }
            true
        }

        // Back closes an open menu first; a second Back leaves the player.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (layoutOverlay.visibility == View.VISIBLE) hideQuickMenu() else finish()
            }
        })

        if (contentType == "live") {
            // A live item takes the channel logo as its cover, so history shows the logo. Without
            // a current channel, the cover extra stays.
            cover = ChannelRepository.currentChannel?.logo ?: cover
            showChannelLogo()
        }

        // Runs only in onCreate, so returning to this screen adds no extra entry; playChannel adds
        // its own.
        addHistory()
    }

    /**
     * Rebinds the surface on every resume, since another screen may have shown the shared player
     * meanwhile. The stream loads again after the live preview stopped it or the app released the
     * player in the background; only then does it seek to the resume position.
     */
    override fun onResume() {
        super.onResume()

        // reload is decided before play is called. It compares the url the player last loaded with
        // this screen's trimmed url, or notices an empty playlist.
        val exo = SharedPlayerManager.reconnectSurface(playerView, this)
        val reload =
            SharedPlayerManager.currentUrl() != url.trim() || exo.mediaItemCount == 0

        SharedPlayerManager.play(this, url)

        // A resume with the same stream still loaded skips the seek, so playback continues from
        // where it paused instead of jumping back.
        if (reload && resumePosition > 0) {
            exo.seekTo(resumePosition)
        }
    }

    override fun onPause() {
        val exo = SharedPlayerManager.getPlayer(this)

        // Only movies and episodes are saved for Continue watching; live channels are just paused.
        if (contentType != "live") {
            // Also kept in the field, so a resume that reloads the stream seeks back here.
            resumePosition = exo.currentPosition

            // One item per url, the latest first, so Continue watching resumes it here.
            ContinueRepository.items.removeAll { it.url == url }
            ContinueRepository.items.add(
                0,
                ContinueItem(
                    id = url,
                    title = name,
                    cover = cover,
                    url = url,
                    type = contentType,
                    position = exo.currentPosition,
                    // TIME_UNSET (unknown duration) is negative and becomes 0.
                    duration = exo.duration.coerceAtLeast(0L)
                )
            )
            ContinueStorage.save(this)
        }

        // Paused, not released, so the screen below can play it again.
        exo.pause()

        super.onPause()
    }

    override fun onDestroy() {
        // Detaches this view only; the player itself stays alive for the next screen.
        SharedPlayerManager.detach(playerView)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // With the menu closed, OK or Menu opens it on a live channel.
        if (
            contentType == "live" &&
            layoutOverlay.visibility != View.VISIBLE &&
            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_MENU)
        ) {
            showQuickMenu()
            return true
        }

        // Every other key goes to the default handling, as do these keys on non-live content or
        // with the menu open, so the controller and list focus keep working.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Stored items are loaded first, so the saved history is never overwritten. Playing a url again
     * moves it to the top with the new date.
     */
    private fun addHistory() {
        HistoryRepository.items.clear()
        HistoryRepository.items.addAll(HistoryStorage.load(this))

        // The new entry is appended at the end; screens that list history sort by date, which puts
        // it first.
        HistoryRepository.items.removeAll { it.url == url }
        HistoryRepository.items.add(
            HistoryItem(name, cover, url, contentType, System.currentTimeMillis())
        )

        HistoryStorage.save(this)
    }

    private fun showChannelLogo() {
        // Without a current channel, for example a live history item whose url matches no loaded
        // channel, no logo is loaded.
        val channel = ChannelRepository.currentChannel ?: return
        val channelUrl = channel.url.trim()

        imgChannelLogo.load(channel.logo) {
            listener(ChannelLogoListener(channelUrl, this@PlayerActivity))
        }
    }

    private fun playChannel(channel: Channel) {
        // Set first, so categoryChannels and the logo both follow the new channel.
        ChannelRepository.currentChannel = channel

        url = channel.url
        name = channel.name
        cover = channel.logo

        SharedPlayerManager.play(this, url)
        showChannelLogo()
        addHistory()
        hideQuickMenu()
    }

    private fun channelsOf(categoryId: String): List<Channel> =
        ChannelRepository.channels.filter { it.categoryId == categoryId }

    private fun categoryChannels(): List<Channel> {
        // With no current channel, as for a movie, the list is empty, so the strip and the guide
        // show nothing.
        val categoryId = ChannelRepository.currentChannel?.categoryId ?: return emptyList()
        return channelsOf(categoryId)
    }

    /**
     * Live items of the history, newest first, as the playlist's channels.
     */
    private fun historyChannels(): List<Channel> =
        HistoryRepository.items
            .sortedWith(HistoryItemDateComparator())
            .filter { it.type == "live" }
            .mapNotNull { item -> ChannelRepository.channels.find { it.url == item.url } }

    private fun showQuickMenu() {
        layoutOverlay.visibility = View.VISIBLE
        showQuickChannels(categoryChannels())
    }

    private fun hideQuickMenu() {
        layoutOverlay.visibility = View.GONE
        layoutSideMenu.visibility = View.GONE
    }

    private fun showQuickChannels(channels: List<Channel>) {
        layoutSideMenu.visibility = View.GONE
        recyclerQuickChannels.visibility = View.VISIBLE

        recyclerQuickChannels.adapter = PlayerQuickChannelAdapter(channels) { playChannel(it) }
        // If the playing channel is not in the list, indexOfFirst gives -1 and focusAt uses the
        // first row.
        focusAt(recyclerQuickChannels, channels.indexOfFirst { it.url == url })
    }

    /**
     * Categories on the left; OK on one lists its channels on the right, where focusing a channel
     * shows its EPG.
     */
    private fun showGroups() {
        val categories = CategoryRepository.categories.toList()
        // An unknown or missing current category gives -1, which is clamped to 0, so the first
        // category is selected and shown.
        val current = categories
            .indexOfFirst { it.category_id == ChannelRepository.currentChannel?.categoryId }
            .coerceAtLeast(0)

        recyclerQuickChannels.visibility = View.GONE
        layoutSideMenu.visibility = View.VISIBLE
        recyclerFloatingCategories.visibility = View.VISIBLE

        // The first callback receives a category and lists its channels on the right; the second
        // moves focus to the top of that list.
        val adapter = PlayerCategoryAdapter(
            categories,
            { showFloatingChannels(channelsOf(it.category_id)) },
            { focusAt(recyclerFloatingChannels, 0) }
        )
        recyclerFloatingCategories.adapter = adapter
        adapter.setSelectedPosition(current)

        // With no categories at all, getOrNull gives null and the channel list is empty.
        showFloatingChannels(categories.getOrNull(current)?.let { channelsOf(it.category_id) }.orEmpty())
        focusAt(recyclerFloatingCategories, current)
    }

    /**
     * The current category's channels with their EPG, without the category list.
     */
    private fun showGuide() {
        val channels = categoryChannels()

        recyclerQuickChannels.visibility = View.GONE
        layoutSideMenu.visibility = View.VISIBLE
        recyclerFloatingCategories.visibility = View.GONE

        showFloatingChannels(channels)
        focusAt(recyclerFloatingChannels, channels.indexOfFirst { it.url == url })
    }

    private fun showFloatingChannels(channels: List<Channel>) {
        recyclerFloatingChannels.adapter = PlayerChannelAdapter(channels) { playChannel(it) }
    }

    /**
     * Scrolls to the row, then focuses it once laid out. A position outside the list becomes 0.
     */
    private fun focusAt(recycler: RecyclerView, position: Int) {
        // Positions below zero, such as the -1 from indexOfFirst, become 0.
        val target = position.coerceAtLeast(0)

        recycler.scrollToPosition(target)
        // Posted because the row's holder exists only after the scroll is laid out; if it is still
        // missing, focus stays where it was.
        recycler.post {
            recycler.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
        }
    }
}

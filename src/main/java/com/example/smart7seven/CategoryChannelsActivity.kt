/*
 * Runs a live-TV browser with a category column, a channel column, a preview player, an EPG panel
 * for the current channel, a side menu, a header clock and a weather line. onCreate fills the
 * shared category and channel repositories for the selected playlist. Each category selection then
 * goes through requestLoadChannels, which merges bursts of requests into one posted load. That
 * load filters the channels, swaps the adapter data, asks for a preview and schedules a delayed
 * category-wide EPG fetch. Timed work runs on the main-thread previewHandler or on RecyclerView
 * posts, and each callback re-checks isFinishing/isDestroyed and the loaded category before
 * touching views. onKeyDown moves D-pad focus between the columns by row, while onPause, onResume
 * and onWindowFocusChanged stop the preview and later restore it and the channel focus.
 */
package com.example.smart7seven

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CategoryChannelsActivity : FragmentActivity() {


    /**
     * Set by SharedPlayerManager.attach in startPreview and set to null in onPause and onDestroy.
     * As a result, startPreview's reuse shortcut can only apply between an attach and the next
     * pause.
     */
    private var previewPlayer: ExoPlayer? = null
    /**
     * Last URL given to SharedPlayerManager. onPause keeps it so onResume can restart the same
     * stream, and startPreview compares it to avoid reloading a stream that is already loaded.
     */
    private var currentPreviewUrl: String? = null
    private lateinit var previewPlayerView: PlayerView

    /**
     * Set once in onCreate from the UI mode and passed to ChannelAdapter.
     */
    private var isTvDevice = false

    /**
     * Main-looper handler shared by the header clock, the posted preview starts and the delayed
     * category EPG runnable. Because of that, onDestroy can drop all of them with a single
     * removeCallbacksAndMessages(null).
     */
    val previewHandler = Handler(Looper.getMainLooper())

    /**
     * Channel row last previewed or focused. It is the row restored after category changes, after
     * resume and on a right jump from categories, and it is always clamped to the current list
     * size before use.
     */
    private var lastPreviewChannelPosition = 0
    /**
     * Category row that focusSelectedCategory returns to. It is set on a category click and, on
     * D-pad left from the channel list, to the channel row clamped to the category count.
     */
    private var lastFocusedCategoryPosition = 0
    /**
     * Channel row remembered when focus jumps left out of the channel list. loadChannels and the
     * right-jump handler in onKeyDown prefer it over lastPreviewChannelPosition, and only the
     * right-jump handler resets it to null.
     */
    private var pendingCrossColumnRow: Int? = null

    private lateinit var txtChannelName: TextView
    private lateinit var txtCurrentTime: TextView
    private lateinit var txtCurrentProgram: TextView
    private lateinit var txtNextTime: TextView
    private lateinit var txtNextProgram: TextView
    private lateinit var progressEpg: ProgressBar

    /**
     * Preview start currently queued on previewHandler. It is removed before each new request,
     * each category load, pause and destroy.
     */
    private var previewRunnable: Runnable? = null
    private var audioRunnable: Runnable? = null

    /**
     * URL the newest requestPreview is waiting to start. A queued runnable starts playback only if
     * this still equals its channel's URL, so a newer request or a reset to null turns older
     * runnables into no-ops.
     */
    private var pendingPreviewUrl: String? = null

    private var firstChannelFocus = true

    /**
     * Job returned by EpgRepository.updateCategory and the delayed runnable that starts it. Both
     * are cancelled before every category load, in onPause and in onDestroy.
     */
    private var categoryEpgJob: Job? = null
    private var categoryEpgRunnable: Runnable? = null

    /**
     * Set true by every onPause, not only when a player screen opens. onResume and the next
     * window-focus gain read it to restore channel focus, and only onWindowFocusChanged sets it
     * back to false.
     */
    private var returningFromPlayer = false
    private lateinit var recyclerChannels: RecyclerView
    private lateinit var recyclerCategories: RecyclerView

    /**
     * Newest requested category not yet loaded. Each request overwrites it, so after a burst only
     * the last id is loaded.
     */
    private var pendingCategoryId: String? = null
    /**
     * Category whose channels the adapter currently shows. EPG callbacks compare against it to
     * drop results that arrive after the user has switched category.
     */
    private var loadedCategoryId: String? = null
    /**
     * True while one load is queued on recyclerChannels, so several requests within one frame
     * produce a single post.
     */
    private var categoryLoadScheduled = false

    private lateinit var channelAdapter: ChannelAdapter

    /**
     * Held in the companion, so the selected category index is shared by every instance of this
     * activity and outlives any single instance within the process.
     */
    companion object {
        var selectedCategoryPosition = 0
    }

    /**
     * Order matters here. The repositories must be filled before the adapters are built and before
     * requestLoadChannels filters them. recyclerChannels must also be assigned before the first
     * requestLoadChannels, because scheduleCategoryLoad posts on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tv)
        setupSideMenuButtons()

        val playlistId = PlaylistRepository.selectedPlaylistId

        // The early return skips all view setup and leaves the lateinit views unassigned, which is
        // why onPause, onResume and onDestroy check isInitialized before using them.
        if (playlistId.isBlank()) {
            Toast.makeText(
                this,
                "No hay ninguna playlist seleccionada",
                Toast.LENGTH_LONG
            ).show()

            finish()
            return
        }
        Log.d("CATEGORY_CHANNELS", "Playlist activa=$playlistId")

        // Both shared lists are cleared before refilling, so entries from a previously selected
        // playlist never mix with this one.
        CategoryRepository.categories.apply {
            clear()
            addAll(CategoryStorage.loadCategories(this@CategoryChannelsActivity, playlistId))
        }

        ChannelRepository.channels.apply {
            clear()
            addAll(ChannelStorage.loadChannels(this@CategoryChannelsActivity, playlistId))
        }
        // 🔥 ==========================================
// 🔥 DIAGNÓSTICO DE CANALES
// 🔥 ==========================================
        android.util.Log.e("TV_DIAGNOSTICO", "PLAYLIST=$playlistId TOTAL_CANALES=${ChannelRepository.channels.size}")

        // Only the first ten channels and the first ten categories are logged, however large the
        // playlist is.
        ChannelRepository.channels.take(10).forEachIndexed { index, channel ->
            android.util.Log.e("TV_DIAGNOSTICO", "[$index] nombre=${channel.name} categoryId='${channel.categoryId}' streamId='${channel.streamId}'")
        }

        CategoryRepository.categories.take(10).forEachIndexed { index, cat ->
            android.util.Log.e("TV_DIAGNOSTICO", "CAT[$index] nombre=${cat.category_name} category_id='${cat.category_id}'")
        }
        Log.d(
            "CATEGORY_CHANNELS",
            "Categorías=${CategoryRepository.categories.size}"
        )

        Log.d(
            "CATEGORY_CHANNELS",
            "Canales=${ChannelRepository.channels.size}"
        )

        previewPlayerView = findViewById(R.id.previewPlayer)
        previewPlayerView.useController = false


        // =====================================
        // DETECTAR SI ES TV
        // =====================================

        val uiModeManager =
            getSystemService(UI_MODE_SERVICE) as UiModeManager

        // Only the television UI mode counts as a TV. Any other mode, such as a phone or tablet,
        // leaves isTvDevice false.
        isTvDevice =
            uiModeManager.currentModeType ==
                    Configuration.UI_MODE_TYPE_TELEVISION

        Log.d(
            "TV_PREVIEW",
            "isTvDevice=$isTvDevice"
        )
        val recyclerCategories = findViewById<RecyclerView>(R.id.recyclerCategories)

        recyclerChannels = findViewById(R.id.recyclerChannels)
        this.recyclerCategories = recyclerCategories

        recyclerChannels.layoutManager =
            LinearLayoutManager(this)

        // With no item animator, replacing the channel data redraws the rows without change
        // animations. With a fixed size, adapter updates do not re-measure the RecyclerView
        // itself.
        recyclerChannels.itemAnimator = null
        recyclerChannels.setHasFixedSize(true)

        // Starts with an empty list, which loadChannels later fills through replaceChannels. Its
        // preview callback routes to requestPreview and its left-navigation callback routes to
        // focusSelectedCategory.
        channelAdapter = ChannelAdapter(
            channels = emptyList(),
            isTv = isTvDevice,
            onPreviewRequested = { channel, position ->
                requestPreview(channel, position)
            },
            onNavigateLeft = {
                focusSelectedCategory()
            }
        )

        recyclerChannels.adapter = channelAdapter

        // ==========================
        // FOCUS PANEL EPG
        // ==========================

        txtChannelName = findViewById(R.id.txtChannelName)

        txtCurrentTime =
            findViewById(R.id.txtCurrentTime)

        txtCurrentProgram =
            findViewById(R.id.txtCurrentProgram)

        txtNextTime =
            findViewById(R.id.txtNextTime)

        txtNextProgram =
            findViewById(R.id.txtNextProgram)

        progressEpg =
            findViewById(R.id.progressEpg)

        // =====================================
        // TÍTULO BASE + RELOJ
        // =====================================

        findViewById<TextView>(R.id.txtTitle).text = "TV EN VIVO"

        val txtHeaderClock = findViewById<TextView>(R.id.txtHeaderClock)
        val txtHeaderDate = findViewById<TextView>(R.id.txtHeaderDate)
        val txtHeaderDay = findViewById<TextView>(R.id.txtHeaderDay)

        // Actualiza hora, fecha y día de la cabecera cada segundo
        val headerClockRunnable = object : Runnable {
            override fun run() {
                val now = Date()
                // All three formats use the device default locale, so the weekday name from EEEE
                // appears in the device language.
                txtHeaderClock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
                txtHeaderDate.text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(now)
                txtHeaderDay.text = SimpleDateFormat("EEEE", Locale.getDefault()).format(now)
                // Reposting from run schedules the next tick one second after this one ran, so
                // ticks drift slightly by the time run itself takes.
                previewHandler.postDelayed(this, 1_000)
            }
        }
        previewHandler.post(headerClockRunnable)

        // Returns at once; the network work runs on its own thread and writes the two views later.
        loadHeaderWeather(
            findViewById(R.id.txtWeatherInfo),
            findViewById(R.id.txtWeatherCity)
        )
        // =====================================
        // CATEGORÍAS + TÍTULO DINÁMICO
        // =====================================

        val categoryList = ArrayList<Category>()
        categoryList.addAll(CategoryRepository.categories)

        recyclerCategories.layoutManager = LinearLayoutManager(this)

        recyclerCategories.isFocusable = true
        recyclerCategories.isFocusableInTouchMode = true

        recyclerCategories.setOnFocusChangeListener { _, hasFocus ->
            Log.d("CAT_FOCUS", "hasFocus=$hasFocus")
        }

        (recyclerCategories.layoutManager as LinearLayoutManager)
            .isItemPrefetchEnabled = false

        recyclerCategories.itemAnimator = null
        recyclerCategories.setHasFixedSize(true)

        val adapter = CategoryAdapter(categoryList) { category ->

            val categoryIndex = categoryList.indexOf(category)
            // indexOf returns the first equal element. With equal duplicates, the first one's
            // index is used, and a category not in the list (-1) is ignored.
            if (categoryIndex < 0) return@CategoryAdapter

            selectedCategoryPosition = categoryIndex.coerceIn(0, categoryList.lastIndex)
            lastFocusedCategoryPosition = selectedCategoryPosition

            Log.d(
                "CATEGORY_SELECTED",
                "position=$selectedCategoryPosition category=${category.category_name}"
            )

            findViewById<TextView>(R.id.txtTitle).text =
                "TV EN VIVO - ${category.category_name.uppercase()}"

            requestLoadChannels(category.category_id)
        }

        recyclerCategories.adapter = adapter

        // Selects the first category on start, so its channels load without a click. An empty list
        // leaves the channel column empty.
        if (categoryList.isNotEmpty()) {
            selectedCategoryPosition = 0
            lastFocusedCategoryPosition = selectedCategoryPosition

            val category = categoryList[selectedCategoryPosition]

            findViewById<TextView>(R.id.txtTitle).text =
                "TV EN VIVO - ${category.category_name.uppercase()}"

            requestLoadChannels(category.category_id)
        }

        // Posting waits for the first layout pass. If the row is still not bound by then,
        // findViewHolderForAdapterPosition returns null and nothing is focused.
        recyclerCategories.post {
            recyclerCategories.scrollToPosition(selectedCategoryPosition)

            recyclerCategories
                .findViewHolderForAdapterPosition(selectedCategoryPosition)
                ?.itemView
                ?.requestFocus()
        }
    }

    /**
     * Runs two blocking HTTP calls in sequence on a new thread. An IP geolocation lookup gives
     * latitude, longitude and city, which feed the forecast request, and the result is posted back
     * with runOnUiThread. Any exception in either step lands in the single catch and shows a
     * placeholder temperature with an empty city. This includes a non-2xx status, an empty body
     * and a missing JSON key.
     */
    private fun loadHeaderWeather(weatherView: TextView, cityView: TextView) {
        thread(name = "TvHeaderWeather") {
            try {
                val client = OkHttpClient()

                // =====================================
                // 1. UBICACIÓN AUTOMÁTICA IP
                // =====================================
                val ipRequest = Request.Builder()
                    .url("https://ipwho.is/")
                    .build()

                // use closes the response even when the status check throws. A failed status or a
                // null body becomes an exception, so the catch shows the placeholder.
                val ipBody = client.newCall(ipRequest).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("Ubicación HTTP ${response.code}")
                    }

                    response.body?.string()
                        ?: throw IllegalStateException("Ubicación vacía")
                }

                val locationJson = JSONObject(ipBody)

                val latitude = locationJson.getDouble("latitude")
                val longitude = locationJson.getDouble("longitude")
                // A missing or blank city shows "Tu zona" instead, whereas a missing latitude or
                // longitude makes getDouble throw.
                val cityName = locationJson
                    .optString("city", "")
                    .trim()
                    .ifBlank { "Tu zona" }

                // =====================================
                // 2. TIEMPO ACTUAL
                // =====================================
                val weatherUrl = buildString {
                    append("https://api.open-meteo.com/v1/forecast")
                    append("?latitude=$latitude")
                    append("&longitude=$longitude")
                    append("&current=temperature_2m,weather_code")
                }

                val weatherRequest = Request.Builder()
                    .url(weatherUrl)
                    .build()

                val weatherBody = client.newCall(weatherRequest).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("Tiempo HTTP ${response.code}")
                    }

                    response.body?.string()
                        ?: throw IllegalStateException("Tiempo vacío")
                }

                val currentJson = JSONObject(weatherBody)
                    .getJSONObject("current")

                // toInt truncates toward zero, so 21.7 shows as 21 and -3.6 shows as -3.
                val temperature = currentJson
                    .getDouble("temperature_2m")
                    .toInt()

                val weatherCode = currentJson.getInt("weather_code")

                // Codes not listed here show a plain dot instead of a weather symbol.
                val weatherEmoji = when (weatherCode) {
                    0 -> "☀"
                    1, 2 -> "🌤"
                    3 -> "☁"
                    45, 48 -> "🌫"
                    51, 53, 55 -> "🌦"
                    61, 63, 65 -> "🌧"
                    71, 73, 75 -> "❄"
                    95 -> "⛈"
                    else -> "●"
                }

                // The thread can outlive the screen, so the views are written only on the main
                // thread and only while the activity is neither finishing nor destroyed.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        weatherView.text = "$weatherEmoji ${temperature}°C"
                        cityView.text = cityName
                    }
                }

            } catch (e: Exception) {
                Log.e("TV_HEADER_WEATHER", "Error cargando tiempo", e)

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        weatherView.text = "--°C"
                        cityView.text = ""
                    }
                }
            }
        }
    }

    /**
     * Called from onCreate before the playlist check, so the menu is wired up even when the
     * activity is about to finish.
     */
    private fun setupSideMenuButtons() {
        val btnHome = findViewById<TextView>(R.id.btnSideHome)
        val btnSearch = findViewById<TextView>(R.id.btnSideSearch)
        val btnBack = findViewById<TextView>(R.id.btnSideBack)
        val btnHistory = findViewById<TextView>(R.id.btnSideHistory)
        val btnEpg = findViewById<TextView>(R.id.btnSideEpg)
        val btnReload = findViewById<TextView>(R.id.btnReload)
        val btnLicense = findViewById<TextView>(R.id.btnSideLicense)

        // Botón premium: icono grande + texto pequeño.
        val premiumIcon = ContextCompat.getDrawable(this, R.drawable.logoizquierda)
        // 34 dp converted to pixels, so a density of 2.0 gives 68 px. The bounds must be set by
        // hand because setCompoundDrawables draws with the drawable's own bounds.
        val premiumIconSize = (34 * resources.displayMetrics.density).toInt()
        premiumIcon?.setBounds(0, 0, premiumIconSize, premiumIconSize)

        btnLicense.setCompoundDrawables(
            null,
            premiumIcon,
            null,
            null
        )
        btnLicense.compoundDrawablePadding =
            (1 * resources.displayMetrics.density).toInt()
        btnLicense.text = "PREMIUM"
        btnLicense.textSize = 8f
        btnLicense.setTextColor(Color.WHITE)

        // The list order defines D-pad up/down order in the menu, from Home at the top to the
        // premium button at the bottom.
        val buttons = listOf(
            btnHome,
            btnSearch,
            btnBack,
            btnHistory,
            btnEpg,
            btnReload,
            btnLicense
        )

        buttons.forEach { button ->
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.isClickable = true

            // The focused button is scaled to 108 %; cancelling any running animation first stops
            // it from overriding these values.
            button.setOnFocusChangeListener { view, hasFocus ->
                view.animate().cancel()

                if (hasFocus) {
                    view.scaleX = 1.08f
                    view.scaleY = 1.08f
                    view.alpha = 1f
                    Log.d("SIDE_MENU", "FOCO -> ${view.id}")
                } else {
                    view.scaleX = 1.0f
                    view.scaleY = 1.0f
                    view.alpha = 1f
                }
            }
        }

        buttons.forEachIndexed { index, button ->
            button.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) {
                    return@setOnKeyListener false
                }

                when (keyCode) {
                    // At the first and last buttons the key is still consumed, so up and down
                    // never move focus out of the menu.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (index > 0) {
                            buttons[index - 1].requestFocus()
                        }
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (index < buttons.lastIndex) {
                            buttons[index + 1].requestFocus()
                        }
                        true
                    }

                    // Left re-focuses the same button and consumes the key, so focus cannot move
                    // further left.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        button.requestFocus()
                        true
                    }

                    // Right leaves the menu for the category row that focusSelectedCategory
                    // remembers.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        focusSelectedCategory()
                        true
                    }

                    else -> false
                }
            }
        }

        // Home and Back both just finish this activity.
        btnHome.setOnClickListener {
            finish()
        }

        btnSearch.setOnClickListener {
            startActivity(
                Intent(this, SearchActivity::class.java)
            )
        }

        btnBack.setOnClickListener {
            finish()
        }
        btnHistory.setOnClickListener {
            startActivity(
                Intent(this, HistoryActivity::class.java)
            )
        }

        btnEpg.setOnClickListener {
            startActivity(
                Intent(this, EpgSettingsActivity::class.java)
            )
        }

        // Opens the login screen with auto_login set to true; this activity stays on the back
        // stack.
        btnReload.setOnClickListener {
            val intent = Intent(this, XtreamLoginActivity::class.java)
            intent.putExtra("auto_login", true)
            startActivity(intent)
        }

        btnLicense.setOnClickListener {
            startActivity(
                Intent(this, PremiumActivity::class.java)
            )
        }


    }

    /**
     * Focuses the category row at lastFocusedCategoryPosition, clamped to the item count, so 12
     * with 8 categories becomes row 7. A row that is already bound is focused at once. Otherwise
     * the list scrolls and one posted retry tries again, giving up silently if the row is still
     * not bound.
     */
    private fun focusSelectedCategory() {
        if (!::recyclerCategories.isInitialized) return

        val adapterItemCount = recyclerCategories.adapter?.itemCount ?: 0
        if (adapterItemCount <= 0) return

        val targetPosition = lastFocusedCategoryPosition.coerceIn(0, adapterItemCount - 1)

        val holder = recyclerCategories.findViewHolderForAdapterPosition(targetPosition)
        if (holder != null) {
            holder.itemView.requestFocus()
            return
        }

        recyclerCategories.scrollToPosition(targetPosition)

        recyclerCategories.post {
            recyclerCategories
                .findViewHolderForAdapterPosition(targetPosition)
                ?.itemView
                ?.requestFocus()
        }
    }

    /**
     * Clears category focus, then asks the Home button for focus in a post, so the request runs
     * after the current key event has been dispatched.
     */
    private fun focusSideMenu() {
        val homeButton = findViewById<TextView>(R.id.btnSideHome)

        homeButton.isFocusable = true
        homeButton.isFocusableInTouchMode = true

        if (::recyclerCategories.isInitialized) {
            recyclerCategories.clearFocus()
        }

        homeButton.post {
            val requested = homeButton.requestFocus()
            Log.d(
                "SIDE_MENU",
                "Entrando al menú. requestFocus=$requested hasFocus=${homeButton.hasFocus()}"
            )
        }
    }

    /**
     * Requests made while finishing or after destroy are dropped before they can queue work on
     * recyclerChannels.
     */
    private fun requestLoadChannels(categoryId: String) {
        if (isFinishing || isDestroyed) return
        pendingCategoryId = categoryId
        scheduleCategoryLoad()
    }

    /**
     * The flag is reset inside the posted block before processing starts, so a request arriving
     * during the load can queue a fresh post.
     */
    private fun scheduleCategoryLoad() {
        if (categoryLoadScheduled) return
        if (isFinishing || isDestroyed) return

        categoryLoadScheduled = true
        recyclerChannels.post {
            categoryLoadScheduled = false
            processPendingCategoryLoad()
        }
    }

    /**
     * Applies the newest pending category. For example, clicking A and then B before the post runs
     * leaves pendingCategoryId as B, and only B is loaded. Adapter changes are deferred while
     * either list is computing layout, and an IllegalStateException triggers a retry instead of a
     * crash.
     */
    private fun processPendingCategoryLoad() {
        if (isFinishing || isDestroyed) return

        val categoryId = pendingCategoryId ?: return

        // Si cualquiera de los dos RecyclerView está ocupado, no tocar adapters.
        if (recyclerCategories.isComputingLayout || recyclerChannels.isComputingLayout) {
            recyclerChannels.postDelayed(
                { processPendingCategoryLoad() },
                32
            )
            return
        }

        // Re-selecting the category already shown does not rebuild the list or restart the
        // preview.
        if (loadedCategoryId == categoryId && recyclerChannels.adapter != null) {
            pendingCategoryId = null
            return
        }

        try {
            recyclerChannels.stopScroll()

            loadChannels(categoryId)
            loadedCategoryId = categoryId

            // Cleared only if no newer id was stored meanwhile; a newer id is handled by the check
            // at the end.
            if (pendingCategoryId == categoryId) {
                pendingCategoryId = null
            }
        } catch (e: IllegalStateException) {
            Log.w(
                "CATEGORY_LOAD",
                "RecyclerView ocupado, reintentando categoría=$categoryId",
                e
            )

            recyclerChannels.postDelayed(
                { processPendingCategoryLoad() },
                48
            )
            return
        }

        // Covers a request that arrived during this load, so that later category is loaded next.
        if (pendingCategoryId != null && pendingCategoryId != loadedCategoryId) {
            scheduleCategoryLoad()
        }
    }

    /**
     * Cancels the previous category's queued preview and EPG work first, so none of it runs
     * against the new list. Channels match when their categoryId equals the requested id after
     * trimming both sides, so " 5" matches "5".
     */
    private fun loadChannels(categoryId: String) {
        previewRunnable?.let { previewHandler.removeCallbacks(it) }
        previewRunnable = null
        pendingPreviewUrl = null
        categoryEpgRunnable?.let { previewHandler.removeCallbacks(it) }
        categoryEpgRunnable = null
        categoryEpgJob?.cancel()
        categoryEpgJob = null


        Log.d("CATEGORY_DEBUG", "Buscando categoría=$categoryId")
        val categoryChannels = ChannelRepository.channels.filter { channel ->
            channel.categoryId.trim() == categoryId.trim()
        }

        // 🔥 LOG DE BÚSQUEDA
        android.util.Log.e("TV_DIAGNOSTICO", "BUSCANDO categoryId='$categoryId' TOTAL=${ChannelRepository.channels.size} ENCONTRADOS=${categoryChannels.size}")
        ChannelRepository.currentCategoryChannels = categoryChannels


        Log.d(
            "CATEGORY_CHANNELS",
            "Canales encontrados=${categoryChannels.size}"
        )

        // An empty category shows a toast and clears the list, but leaves the preview already
        // playing untouched.
        if (categoryChannels.isEmpty()) {
            Toast.makeText(
                this,
                "No hay canales en esta categoría",
                Toast.LENGTH_LONG
            ).show()

            recyclerChannels.stopScroll()
            ChannelRepository.currentCategoryChannels = emptyList()
            if (::channelAdapter.isInitialized) {
                channelAdapter.replaceChannels(emptyList())
            }

            return
        }

        recyclerChannels.stopScroll()

        ChannelRepository.currentCategoryChannels =
            categoryChannels

        channelAdapter.replaceChannels(categoryChannels)

        // Example: with no remembered cross-column row, a last position of 9 and a new category of
        // 4 channels, the target row is 3.
        val targetRow = (pendingCrossColumnRow ?: lastPreviewChannelPosition)
            .coerceIn(0, categoryChannels.lastIndex)

        lastPreviewChannelPosition = targetRow
        recyclerChannels.scrollToPosition(
            lastPreviewChannelPosition
        )

        if (categoryChannels.isNotEmpty()) {

            Log.d(
                "TV_PREVIEW",
                "CATEGORY_READY id=$categoryId canales=${categoryChannels.size} primero=${categoryChannels.first().name}"
            )

            val targetChannel = categoryChannels[
                lastPreviewChannelPosition.coerceIn(
                    0,
                    categoryChannels.lastIndex
                )
            ]

            // requestPreview returns early unless focus is inside the channel list. A load
            // triggered from the category column therefore starts no preview here, and playback
            // waits for a later request, such as the one made by the right-jump handler.
            requestPreview(
                targetChannel,
                lastPreviewChannelPosition.coerceIn(
                    0,
                    categoryChannels.lastIndex
                )
            )
            // Queued 1.2 s later by scheduleCategoryEpg, so quick category switches cancel the
            // fetch before it starts.
            scheduleCategoryEpg(categoryId, categoryChannels)
        }


        // Refreshes the panel only if a channel row already has focus, for example when the list
        // was reloaded while focus stayed in it.
        updateEpgForFocusedChannel()
        firstChannelFocus = false
    }

    /**
     * Fetches EPG for the whole list through EpgRepository.updateAll. In the callback it redraws
     * every row, but only if the same category is still loaded and the same adapter is still
     * attached to recyclerChannels.
     */
    private fun loadEpgForCategory(
        categoryId: String,
        channels: List<Channel>,
        adapter: ChannelAdapter
    ) {
        if (channels.isEmpty() || isFinishing || isDestroyed) return

        val playlistId = PlaylistRepository.selectedPlaylistId
        if (playlistId.isBlank()) return

        val playlist = PlaylistRepository.getSelectedPlaylist() ?: return

        Log.d(
            "EPG_CATEGORY",
            "Cargando EPG categoría=$categoryId canales=${channels.size}"
        )

        EpgRepository.updateAll(
            playlistId = playlistId,
            channels = channels,
            server = playlist.server,
            username = playlist.username,
            password = playlist.password
        ) {
            if (isFinishing || isDestroyed) return@updateAll

            // Si ya cambió la categoría, no actualizar nada.
            if (loadedCategoryId != categoryId) return@updateAll

            // Si el RecyclerView ya tiene otro adapter, no llamar notifyDataSetChanged.
            if (recyclerChannels.adapter !== adapter) return@updateAll

            adapter.notifyDataSetChanged()
            updateEpgForFocusedChannel()

            Log.d("EPG_CATEGORY", "EPG completado categoría=$categoryId")
        }
    }
    /**
     * Records the channel as current and fills the panel from cached EPG. It then asks for a fresh
     * single-channel EPG and queues the player start. Each call removes the previous queued
     * runnable, so a burst of focus changes within one frame starts only the last channel.
     */
    private fun requestPreview(channel: Channel, position: Int) {

        if (isFinishing || isDestroyed) return

        val focusedChild =
            currentFocus?.let { recyclerChannels.findContainingItemView(it) }

        // Focus outside the channel list, such as on a category row, means this request did not
        // come from the user browsing channels, so it is ignored.
        if (!recyclerChannels.hasFocus() && focusedChild == null) {

            Log.d(
                "TV_PREVIEW",
                "IGNORED_CATEGORY_FOCUS canal=${channel.name}"
            )

            return
        }

        Log.d(
            "TV_PREVIEW",
            "REQUEST pos=$position canal=${channel.name} url=${channel.url}"
        )

        lastPreviewChannelPosition = position

        pendingPreviewUrl = channel.url

        ChannelRepository.currentChannel = channel

        updateEpgForChannel(channel)
        loadEpgForPreviewChannel(channel)

        previewRunnable?.let {
            previewHandler.removeCallbacks(it)
        }

        val runnable = Runnable {

            // 🔥 Si estamos saliendo, NO iniciar preview
            if (isFinishing || isDestroyed) return@Runnable

            // A runnable whose URL has since been replaced or cleared does nothing.
            if (pendingPreviewUrl != channel.url) return@Runnable

            startPreview(channel.url)
        }

        previewRunnable = runnable

        previewHandler.post(runnable)
    }

    /**
     * Two paths. If the same URL is loaded and the player still has media items, it only raises
     * the volume and resumes. Otherwise it re-attaches the view through SharedPlayerManager and
     * plays the URL. Since onPause sets previewPlayer to null, the first start after a resume
     * always takes the full path.
     */
    private fun startPreview(url: String) {

        Log.d(
            "TV_PREVIEW",
            "START FAST url=$url"
        )

        if (url.isBlank()) return
        if (isFinishing || isDestroyed) return

        // Si el mismo stream ya está cargado en el player,
        // solo reanudar con volumen y no reiniciar SharedPlayerManager.
        if (currentPreviewUrl == url && previewPlayer != null) {
            val mediaItemCount = previewPlayer?.mediaItemCount ?: 0
            if (mediaItemCount > 0) {
                previewPlayer?.volume = 1f
                if (previewPlayer?.isPlaying != true) {
                    previewPlayer?.playWhenReady = true
                    previewPlayer?.play()
                }
                pendingPreviewUrl = null
                return
            }
        }

        // Recorded before the attach, so onResume retries this URL even if the attach below
        // throws.
        currentPreviewUrl = url
        pendingPreviewUrl = null

        try {
            // Adjuntar PlayerView y reproducir mediante SharedPlayerManager
            previewPlayer = SharedPlayerManager.attach(previewPlayerView, this, 1f)
            SharedPlayerManager.play(this, url)
            SharedPlayerManager.setVolume(this, 1f)
        } catch (e: Exception) {
            Log.e("TV_PREVIEW", "Error iniciando preview rápida: $url", e)
        }
    }


    /**
     * Requests a fresh EPG entry for one channel. The callback is dropped if the user has since
     * moved to another channel. Otherwise it refreshes the panel and redraws the row found by
     * streamId in the current category list, if that row is present.
     */
    private fun loadEpgForPreviewChannel(channel: Channel) {

        val playlistId =
            PlaylistRepository.selectedPlaylistId

        // Without a playlist or a stream id there is nothing to query, so the cached panel stays
        // as it is.
        if (
            playlistId.isBlank() ||
            channel.streamId.isBlank()
        ) return

        val playlist =
            PlaylistRepository.getSelectedPlaylist()
                ?: return

        EpgRepository.updateOne(
            playlistId = playlistId,
            channel = channel,
            server = playlist.server,
            username = playlist.username,
            password = playlist.password
        ) {
            if (isFinishing || isDestroyed) return@updateOne

            if (
                ChannelRepository.currentChannel?.streamId !=
                channel.streamId
            ) return@updateOne

            updateEpgForChannel(channel)

            val currentChannels =
                ChannelRepository.currentCategoryChannels

            val position = currentChannels.indexOfFirst {
                it.streamId == channel.streamId
            }

            if (position >= 0 && ::channelAdapter.isInitialized) {
                channelAdapter.notifyItemChanged(position)
            }

            Log.d(
                "TV_EPG",
                "EPG preview actualizado canal=${channel.name}"
            )
        }
    }

    /**
     * Replaces any earlier scheduled or running category fetch, then queues a new one 1.2 s later.
     * The playlist id and credentials are captured now, so a fetch uses the playlist that was
     * selected at scheduling time. Each per-channel callback redraws only that channel's row, and
     * refreshes the panel only when it is the current channel.
     */
    private fun scheduleCategoryEpg(
        categoryId: String,
        channels: List<Channel>
    ) {
        categoryEpgRunnable?.let {
            previewHandler.removeCallbacks(it)
        }

        categoryEpgJob?.cancel()
        categoryEpgJob = null

        val playlistId = PlaylistRepository.selectedPlaylistId
        val playlist =
            PlaylistRepository.getSelectedPlaylist() ?: return

        val runnable = Runnable {
            if (isFinishing || isDestroyed) return@Runnable
            if (loadedCategoryId != categoryId) return@Runnable

            categoryEpgJob = EpgRepository.updateCategory(
                    playlistId = playlistId,
                    channels = channels,
                    server = playlist.server,
                    username = playlist.username,
                    password = playlist.password,
                    onChannelUpdated = { streamId ->
                        if (isFinishing || isDestroyed) return@updateCategory
                        if (loadedCategoryId != categoryId) return@updateCategory

                        val currentChannels = ChannelRepository.currentCategoryChannels
                        val position = currentChannels.indexOfFirst { it.streamId == streamId }
                        if (position >= 0 && ::channelAdapter.isInitialized) {
                            channelAdapter.notifyItemChanged(position)
                        }

                        if (ChannelRepository.currentChannel?.streamId == streamId) {
                            updateEpgForChannel(ChannelRepository.currentChannel ?: return@updateCategory)
                        }
                    },
                    onFinished = {
                        Log.d("TV_EPG", "EPG categoría completado id=$categoryId")
                    }
                )
        }

        categoryEpgRunnable = runnable
        previewHandler.postDelayed(runnable, 1_200)
    }

    /**
     * Shows the cached EPG for the given channel. With no cached entry, the current program reads
     * "Sin información", the next program is blank and the progress bar is 0.
     */
    private fun updateEpgForChannel(channel: Channel) {

        val playlistId =
            PlaylistRepository.selectedPlaylistId

        val epg =
            EpgRepository.get(
                playlistId,
                channel.streamId
            )

        txtChannelName.text =
            channel.name

        txtCurrentTime.text =
            "Ahora"

        txtCurrentProgram.text =
            epg?.currentProgram
                ?: "Sin información"

        txtNextTime.text =
            "Después"

        txtNextProgram.text =
            epg?.nextProgram
                ?: ""

        progressEpg.progress =
            epg?.progress() ?: 0
    }


    /**
     * Fills the panel from the focused channel row.
     */
    private fun updateEpgForFocusedChannel() {

        // Returns unless focus is inside the channel list, so a focused category never overwrites
        // the panel.
        if (!recyclerChannels.hasFocus()) return

        val focusedRow =
            recyclerChannels.focusedChild ?: return

        val position =
            recyclerChannels.getChildAdapterPosition(focusedRow)

        if (position == RecyclerView.NO_POSITION) return

        // The row index is checked against currentCategoryChannels, not the adapter, so a row
        // still showing a replaced list cannot read past the new list's end.
        if (
            position < 0 ||
            position >= ChannelRepository.currentCategoryChannels.size
        ) return

        val channel =
            ChannelRepository.currentCategoryChannels[position]

        val playlistId =
            PlaylistRepository.selectedPlaylistId

        val epg =
            EpgRepository.get(
                playlistId,
                channel.streamId
            )

        txtChannelName.text =
            channel.name

        txtCurrentTime.text =
            "Ahora"

        txtCurrentProgram.text =
            epg?.currentProgram
                ?: "Sin información"

        txtNextTime.text =
            "Después"

        txtNextProgram.text =
            epg?.nextProgram
                ?: ""

        progressEpg.progress =
            epg?.progress() ?: 0
    }

    /**
     * Cancels every queued preview and EPG task and fully detaches the preview player.
     * currentPreviewUrl is kept, so onResume can restart the same stream.
     */
    override fun onPause() {

        super.onPause()

        // Set on every pause, so the focus restore runs after any screen covers this one, not only
        // after a player.
        returningFromPlayer = true

        previewRunnable?.let {
            previewHandler.removeCallbacks(it)
        }

        previewRunnable = null
        pendingPreviewUrl = null

        categoryEpgRunnable?.let {
            previewHandler.removeCallbacks(it)
        }
        categoryEpgRunnable = null
        categoryEpgJob?.cancel()
        categoryEpgJob = null

        audioRunnable?.let {
            previewHandler.removeCallbacks(it)
        }

        audioRunnable = null

        // Detener scroll y listeners del RecyclerView
        if (::recyclerChannels.isInitialized) {
            recyclerChannels.stopScroll()
            recyclerChannels.clearOnScrollListeners()
        }

        // 🔥 CORTE TOTAL DE PREVIEW ANTES DE FULLSCREEN
        try {
            // The player is stopped, its media items are cleared, and only then is it detached
            // from the view and the reference dropped. After this, startPreview cannot take its
            // reuse shortcut.
            previewPlayer?.stop()

            previewPlayer?.clearMediaItems()

            previewPlayerView.player = null

            previewPlayer = null

        } catch (e: Exception) {

            Log.e(
                "TV_PREVIEW",
                "Error limpiando preview antes de fullscreen",
                e
            )
        }
    }

    /**
     * Restarts the remembered stream 120 ms after resuming. If the activity had been paused, it
     * also starts a focus restore on the next post of the channel list.
     */
    override fun onResume() {

        super.onResume()

        if (!::recyclerChannels.isInitialized) {
            return
        }

        // REPRODUCIR PREVIEW TAN PRONTO VOLVEMOS AL ACTIVITY
        val savedUrl = currentPreviewUrl
        if (savedUrl != null) {
            previewHandler.postDelayed({
                if (!isFinishing && !isDestroyed) {
                    startPreview(savedUrl)
                }
            }, 120L)
        }

        if (returningFromPlayer) {
            recyclerChannels.post {
                if (isFinishing || isDestroyed) return@post
                if (!::recyclerChannels.isInitialized) return@post

                restorePreviewFocus(0)
            }
        }
    }
    // Recuperación de foco tolerante a fallos de maquetación

    private fun restorePreviewFocus(attempt: Int) {

        if (isFinishing || isDestroyed) return
        if (!::recyclerChannels.isInitialized) return

        val channelsSize =
            ChannelRepository.currentCategoryChannels.size

        // An empty category has no row to focus, so it returns without retrying.
        if (channelsSize <= 0) return

        val targetPosition =
            lastPreviewChannelPosition.coerceIn(
                0,
                channelsSize - 1
            )

        if (recyclerChannels.isComputingLayout) {
            if (attempt < 10) {
                recyclerChannels.postDelayed({
                    restorePreviewFocus(attempt + 1)
                }, 80L)
            }
            return
        }

        try {
            recyclerChannels.stopScroll()
            recyclerChannels.scrollToPosition(targetPosition)

        } catch (e: Exception) {

            Log.e(
                "TV_FOCUS",
                "Error haciendo scroll al canal",
                e
            )

            if (attempt < 10) {
                recyclerChannels.postDelayed({
                    restorePreviewFocus(attempt + 1)
                }, 100L)
            }

            return
        }

        // Posted so the scroll above has been laid out before the row's view holder is looked up.
        recyclerChannels.post {

            if (isFinishing || isDestroyed) return@post
            if (!::recyclerChannels.isInitialized) return@post

            if (recyclerChannels.isComputingLayout) {
                if (attempt < 10) {
                    recyclerChannels.postDelayed({
                        restorePreviewFocus(attempt + 1)
                    }, 80L)
                }
                return@post
            }

            val holder =
                recyclerChannels.findViewHolderForAdapterPosition(
                    targetPosition
                )

            val itemView = holder?.itemView

            if (itemView != null) {

                try {

                    // Forces the row to be focusable before requesting focus, so requestFocus is
                    // not refused on a row that is not focusable.
                    itemView.isFocusable = true
                    itemView.isFocusableInTouchMode = true

                    itemView.requestFocus()

                    // Called after focus has moved into the list, so the focus check in
                    // updateEpgForFocusedChannel passes and the panel matches the restored row.
                    updateEpgForFocusedChannel()

                } catch (e: Exception) {

                    Log.e(
                        "TV_FOCUS",
                        "Error recuperando foco",
                        e
                    )
                }

                return@post
            }

            if (attempt < 10) {
                recyclerChannels.postDelayed({
                    restorePreviewFocus(attempt + 1)
                }, 80L)
            }
        }
    }
    // Al volver del player, restaurar el foco del canal

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // A second focus restore 150 ms after the window regains focus, alongside the one from
        // onResume. This handler is the one that sets returningFromPlayer back to false.
        super.onWindowFocusChanged(hasFocus)

        if (!hasFocus) return

        if (!returningFromPlayer) return
        if (!::recyclerChannels.isInitialized) return

        recyclerChannels.postDelayed({

            if (isFinishing || isDestroyed) return@postDelayed
            if (!::recyclerChannels.isInitialized) return@postDelayed

            restorePreviewFocus(0)

            returningFromPlayer = false

        }, 150L)
    }

    /**
     * Checks four cases in order. Left from a category row opens the side menu. Left from the
     * channel list jumps to the category at the same row index. Right from a category row jumps to
     * the remembered channel row and previews it. Up at the first channel or down at the last is
     * swallowed. Every other key goes to default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        Log.d(
            "KEY_TEST",
            "keyCode=$keyCode repeat=${event?.repeatCount}"
        )

        if (
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
            ::recyclerCategories.isInitialized
        ) {
            val focusedCategory =
                currentFocus?.let {
                    recyclerCategories.findContainingItemView(it)
                }

            if (focusedCategory != null) {
                Log.d("SIDE_MENU", "IZQUIERDA detectada desde CATEGORÍAS")
                focusSideMenu()
                return true
            }
        }

        if (
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
            ::recyclerChannels.isInitialized &&
            recyclerChannels.hasFocus()
        ) {
            val focusedChild =
                currentFocus?.let { recyclerChannels.findContainingItemView(it) }

            val focusedPosition =
                focusedChild?.let { recyclerChannels.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION

            // The row is stored only when the focused view belongs to a bound row; otherwise the
            // previous value stays.
            if (focusedPosition != RecyclerView.NO_POSITION) {
                lastPreviewChannelPosition = focusedPosition
            }

            val categoryCount = recyclerCategories.adapter?.itemCount ?: 0
            if (categoryCount > 0) {
                // The channel row index picks the category row. For example, channel row 5 with 3
                // categories focuses category 2 and remembers row 5 for the way back.
                val targetCategoryPosition =
                    lastPreviewChannelPosition.coerceIn(0, categoryCount - 1)

                pendingCrossColumnRow =
                    lastPreviewChannelPosition

                lastFocusedCategoryPosition =
                    targetCategoryPosition

                recyclerCategories.stopScroll()

                val categoryHolder =
                    recyclerCategories.findViewHolderForAdapterPosition(targetCategoryPosition)

                if (categoryHolder != null) {
                    categoryHolder.itemView.requestFocus()
                } else {

                    recyclerCategories.scrollToPosition(targetCategoryPosition)

                    recyclerCategories.post {
                        val scrolledHolder = recyclerCategories.findViewHolderForAdapterPosition(targetCategoryPosition)
                        if (scrolledHolder != null) {
                            scrolledHolder.itemView.requestFocus()
                        } else {
                            // If the category row is still not bound after scrolling, focus goes
                            // to the list itself.
                            recyclerCategories.requestFocus()
                        }
                    }
                }
            }

            // Consumed even with no categories, so left never moves focus out of the channel list
            // through default search.
            return true
        }

        // CATEGORÍA -> CANAL
        // Foco desde la categoría al canal de la misma fila
        if (
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
            ::recyclerCategories.isInitialized &&
            ::recyclerChannels.isInitialized
        ) {
            val focusedCategory =
                currentFocus?.let {
                    recyclerCategories.findContainingItemView(it)
                }

            if (focusedCategory != null) {
                val channelCount = recyclerChannels.adapter?.itemCount ?: 0

                if (channelCount > 0) {
                    // Example: a remembered cross-column row of 7 with 5 channels targets row 4,
                    // which then becomes lastPreviewChannelPosition.
                    val targetChannelPosition =
                        (pendingCrossColumnRow ?: lastPreviewChannelPosition)
                            .coerceIn(0, channelCount - 1)
                    pendingCrossColumnRow = null

                    lastPreviewChannelPosition =
                        targetChannelPosition

                    recyclerChannels.stopScroll()

                    recyclerChannels.scrollToPosition(
                        targetChannelPosition
                    )

                    recyclerChannels.post {

                        val holder =
                            recyclerChannels.findViewHolderForAdapterPosition(
                                targetChannelPosition
                            )

                        if (holder != null) {
                            holder.itemView.requestFocus()

                            val channel =
                                ChannelRepository.currentCategoryChannels.getOrNull(targetChannelPosition)

                            if (channel != null) {
                                // Called after the row has taken focus, so requestPreview's check
                                // for focus inside the channel list passes.
                                requestPreview(channel, targetChannelPosition)
                            }

                        } else {

                            // fallback seguro si todavía no está layouteado
                            recyclerChannels.requestFocus()
                        }
                    }
                }

                return true
            }
        }

        // Usar la posición real del RecyclerView
        // EVITAR QUE EL CURSOR SALGA DE CANALES / CATEGORÍAS
        if (
            ::recyclerChannels.isInitialized &&
            recyclerChannels.hasFocus() &&
            (
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                            keyCode == KeyEvent.KEYCODE_DPAD_UP
                    )
        ) {

            val focusedChild =
                currentFocus?.let {
                    recyclerChannels.findContainingItemView(it)
                }

            val focusedPosition =
                focusedChild?.let {
                    recyclerChannels.getChildAdapterPosition(it)
                } ?: RecyclerView.NO_POSITION

            val itemCount =
                recyclerChannels.adapter?.itemCount ?: 0

            if (
                focusedPosition != RecyclerView.NO_POSITION &&
                itemCount > 0
            ) {

                val isFirst = focusedPosition == 0
                val isLast = focusedPosition == itemCount - 1

                // Only the edges are handled: up on row 0, or down on the last row. Moves inside
                // the list go to default focus search.
                val shouldConsume =
                    (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFirst) ||
                            (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isLast)

                if (shouldConsume) {
                    // Re-focusing the same row keeps focus in place, and returning true stops the
                    // key from reaching other views.
                    focusedChild?.requestFocus()
                    return true
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only logs; long presses keep their default behavior.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("KEY_LONG", "LONG PRESS keyCode=$keyCode")
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        Log.d("TV_TEST", "onUserLeaveHint()")
    }

    override fun onStop() {
        super.onStop()
        Log.d("TV_TEST", "onStop()")
    }

    override fun onDestroy() {
        // With the pending id cleared, any category load already queued on recyclerChannels finds
        // nothing to do. That load would also stop at its isDestroyed check.
        pendingCategoryId = null
        categoryLoadScheduled = false

        previewRunnable?.let {
            previewHandler.removeCallbacks(it)
        }
        previewRunnable = null
        pendingPreviewUrl = null

        categoryEpgRunnable?.let {
            previewHandler.removeCallbacks(it)
        }
        categoryEpgRunnable = null
        categoryEpgJob?.cancel()
        categoryEpgJob = null

        audioRunnable?.let {
            previewHandler.removeCallbacks(it)
        }
        audioRunnable = null

        // Also drops the header clock, which reposts itself every second.
        previewHandler.removeCallbacksAndMessages(null)

        if (::recyclerChannels.isInitialized) {
            try {
                recyclerChannels.stopScroll()
            } catch (_: Exception) {
            }
        }

        // Detaching the player from the view here keeps it from referencing this activity's view
        // after destroy.
        try {
            if (::previewPlayerView.isInitialized) {
                previewPlayerView.player = null
            }
        } catch (_: Exception) {
        }

        previewPlayer = null

        super.onDestroy()
        Log.d("TV_TEST", "onDestroy()")
    }
}

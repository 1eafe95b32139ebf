/*
 * Main home screen of the app. Startup follows one order: the stored language is applied, the
 * landscape layout is built, the D-pad focus chain is set up, and the content buttons stay
 * disabled until a background thread has refilled the shared repositories from storage. Three
 * repeating chains run on the main looper: the clock every second, weather every 15 minutes and
 * the download-speed label every 2 seconds; onDestroy removes all three. Side threads check the
 * device license, any pending remote playlist and app updates, and each posts its result back with
 * runOnUiThread after checking that the activity is still alive. Whether R.id.mobileMainScroll
 * exists decides between the touch layout and the TV layout across several methods.
 */
package com.example.smart7seven

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.TrafficStats
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * The fields below hold state shared between the repeating runnables, the permission flow and the
 * one-shot remote playlist check.
 */
class MainActivity : FragmentActivity() {

    /**
     * Runs before onCreate, so every resource lookup in this activity goes through the context
     * returned by LocaleHelper.setLocale. The language comes from the "settings" preferences and
     * falls back to "es" when the key is absent or stored as null.
     */
    override fun attachBaseContext(newBase: Context) {
        val prefs = newBase.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val lang = prefs.getString("language", "es") ?: "es"
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang))
    }

    /**
     * Previous download counter sample. updateRealNetworkSpeed subtracts it from the current total
     * and then overwrites it on every tick.
     */
    private var lastNetworkRxBytes: Long = 0
    /**
     * Time of the previous sample, taken from SystemClock.elapsedRealtime, so wall-clock changes
     * do not distort the rate.
     */
    private var lastNetworkSampleTime: Long = 0
    /**
     * Set on the first call to checkRemotePlaylist so that only one pending-playlist lookup starts
     * per activity instance.
     */
    private var remotePlaylistCheckStarted = false

    /** Runs the clock and the periodic weather refresh; onDestroy removes both. */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A separate handler for the speed label. onDestroy removes only networkSpeedRunnable from it.
     */
    private val networkSpeedHandler = Handler(Looper.getMainLooper())
    /**
     * Each run refreshes the label and then reposts itself 2000 ms later, so the chain continues
     * until onDestroy removes it.
     */
    private val networkSpeedRunnable = object : Runnable {
        override fun run() {
            updateRealNetworkSpeed()
            networkSpeedHandler.postDelayed(this, 2000)
        }
    }

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the location request.
     */
    private val locationPermissionRequestCode = 7107
    /**
     * loadWeather runs again every 15 minutes. This flag limits the permission dialog to one
     * request per activity instance.
     */
    private var locationPermissionRequested = false

    /**
     * The order matters. Views must exist before any listener or runnable touches them, the
     * content buttons are disabled before the data thread starts, and the data thread enables them
     * again in its finally block.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks the screen to landscape no matter how the device is held.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_main)
        // The first speed tick runs 2 s from now, after setContentView, so findViewById inside it
        // can resolve the label.
        startRealNetworkSpeedMonitor()
        // Only the touch layout contains mobileMainScroll. When it is missing, the screen is
        // treated as the TV layout and the side menus may be shrunk.
        val mobileMainScroll = findViewById<android.view.View?>(R.id.mobileMainScroll)
        if (mobileMainScroll == null) {
            adaptSideMenusForSmallScreens()
        }
        // Posting defers the scroll until after the first layout pass; scrolling before layout
        // would have no effect.
        mobileMainScroll?.post {
            mobileMainScroll.scrollTo(0, 0)
        }

        // Shows a checking state straight away and fills in the real license state from a worker
        // thread.
        updateDeviceStatus()

        val txtClock = findViewById<TextView>(R.id.txtClock)
        val txtDate = findViewById<TextView>(R.id.txtDate)
        val txtWeatherInfo = findViewById<TextView>(R.id.txtWeatherInfo)
        // If the layout has no separate location view, the weather view is used for both. In that
        // case the city is written first and then replaced by the weather text, so only the
        // weather shows.
        val txtLocationInfo = findViewById<TextView?>(R.id.txtLocationInfo) ?: txtWeatherInfo

        // Posts itself again on the shared handler every 1000 ms. onDestroy clears it with
        // removeCallbacksAndMessages.
        val updateClock = object : Runnable {
            override fun run() {
                val now = Date()

                // A new formatter is built on each tick with the current default locale, so the
                // output follows the locale in use at that moment.
                txtClock.text = SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(now)

                txtDate.text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    .format(now)

                handler.postDelayed(this, 1000)
            }
        }

        // Runs once right away so the clock and date are not blank during the first second.
        updateClock.run()

        // startButton logs and skips ids missing from the layout. The listeners set directly below
        // it do no such check.
        startButton(R.id.btnTv, TvActivity::class.java)
        startButton(R.id.btnMovies, MoviesActivity::class.java)
        startButton(R.id.btnSeries, SeriesActivity::class.java)
        startButton(R.id.btnRadio, RadioActivity::class.java)
        startButton(R.id.btnM3u, PlaylistActivity::class.java)
        startButton(R.id.btnPremium, PremiumActivity::class.java)
        startButton(R.id.btnSettings, SettingsActivity::class.java)
        startButton(R.id.btnFavorites, FavoritesActivity::class.java)
        startButton(R.id.btnSearch, SearchActivity::class.java)

        findViewById<android.view.View>(R.id.btnFavMovies).setOnClickListener {
            startActivity(Intent(this, FavoriteMoviesActivity::class.java))
        }

        findViewById<android.view.View>(R.id.btnFavSeries).setOnClickListener {
            startActivity(Intent(this, FavoriteSeriesActivity::class.java))
        }

        findViewById<android.view.View>(R.id.btnContinue).setOnClickListener {
            startActivity(Intent(this, ContinueActivity::class.java))
        }

        findViewById<android.view.View>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        findViewById<android.view.View>(R.id.btnRecommended).setOnClickListener {
            startActivity(Intent(this, RecommendedActivity::class.java))
        }

        // Reopens the Xtream login screen with auto_login set to true, so that screen can sign in
        // again without user input.
        findViewById<android.view.View>(R.id.btnReload).setOnClickListener {
            val intent = Intent(this, XtreamLoginActivity::class.java)
            intent.putExtra("auto_login", true)
            startActivity(intent)
        }

        findViewById<android.view.View>(R.id.btnContact).setOnClickListener {
            startActivity(Intent(this, ContactActivity::class.java))
        }

        // Registered with this activity as lifecycle owner, so the callback is active only while
        // the activity is started. Confirming releases the shared player and then closes every
        // activity in this task through finishAffinity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Salir")
                    .setMessage("¿Deseas salir de SMART7SEVEN?")
                    .setPositiveButton("Sí") { _, _ ->
                        SharedPlayerManager.release()
                        finishAffinity()
                    }
                    .setNegativeButton("No", null)
                    .show()
            }
        })

        // Every button receives the focus effect, including the left menu and navHome.
        // setupFocusEffect itself decides between the touch and TV behaviour.
        setupFocusEffect(findViewById(R.id.btnTv))
        setupFocusEffect(findViewById(R.id.btnMovies))
        setupFocusEffect(findViewById(R.id.btnSeries))
        setupFocusEffect(findViewById(R.id.btnRadio))
        setupFocusEffect(findViewById(R.id.btnM3u))
        setupFocusEffect(findViewById(R.id.btnPremium))
        setupFocusEffect(findViewById(R.id.btnSettings))
        setupFocusEffect(findViewById(R.id.btnFavorites))
        setupFocusEffect(findViewById(R.id.btnReload))
        setupFocusEffect(findViewById(R.id.navHome))
        setupFocusEffect(findViewById(R.id.btnSearch))
        setupFocusEffect(findViewById(R.id.btnContact))
        setupFocusEffect(findViewById(R.id.btnFavMovies))
        setupFocusEffect(findViewById(R.id.btnFavSeries))
        setupFocusEffect(findViewById(R.id.btnContinue))
        setupFocusEffect(findViewById(R.id.btnHistory))
        setupFocusEffect(findViewById(R.id.btnRecommended))
        // Explicit D-pad links are needed only in the TV layout, which has no scroll container.
        if (findViewById<android.view.View?>(R.id.mobileMainScroll) == null) {
            setupTvMainNavigation()
        }
        // Los botones de contenido quedan desactivados hasta terminar la carga de datos
        setContentButtonsEnabled(false)
        // In the TV layout, navHome takes the first focus because the content buttons it would
        // otherwise land on are still disabled.
        if (findViewById<android.view.View?>(R.id.mobileMainScroll) == null) {
            findViewById<android.view.View>(R.id.navHome).requestFocus()
        }
        // First weather load. The repeating chain below starts 15 minutes later, so the two do not
        // overlap at startup.
        loadWeather(txtWeatherInfo, txtLocationInfo)
        // Asks for update information in the background and shows a dialog only when a newer
        // versionCode is offered.
        checkForUpdates()

        // Actualización periódica de ubicación/tiempo cada 15 minutos
        handler.postDelayed(object : Runnable {
            // Runs on the same handler as the clock, so onDestroy's
            // removeCallbacksAndMessages(null) also stops this chain.
            override fun run() {
                loadWeather(txtWeatherInfo, txtLocationInfo)
                handler.postDelayed(this, 15 * 60 * 1000L)
            }
        }, 15 * 60 * 1000L)
        // Carga de los datos guardados en segundo plano;
        // al terminar (con o sin error) se activan los botones de contenido.
        thread(name = "MainDataLoader", start = true) {
            // Any exception from storage only gets logged. The finally block below still enables
            // the buttons, so the screen stays usable with partial or empty data.
            try {
                loadStoredData()
            } catch (e: Exception) {
                Log.e("MAIN_DATA", "Error cargando datos guardados", e)
            } finally {
                runOnUiThread {
                    // The load can finish after the user has left the screen. Touching views or
                    // starting activities then is skipped.
                    if (isFinishing || isDestroyed) return@runOnUiThread

                    setContentButtonsEnabled(true)

                    val mobileMainScroll = findViewById<android.view.View?>(R.id.mobileMainScroll)
                    if (mobileMainScroll == null) {
                        // Focus is requested again because the buttons were disabled at startup
                        // and enabling them does not restore focus by itself.
                        findViewById<android.view.View>(R.id.navHome).requestFocus()
                    } else {
                        mobileMainScroll.post {
                            mobileMainScroll.scrollTo(0, 0)
                        }
                    }

                    Log.d("MAIN_DATA", "Carga de datos finalizada")

                    // Started only after loadStoredData, so a remotely pushed playlist is handled
                    // once the stored playlists are already in the repositories.
                    checkRemotePlaylist()
                    // Called on the main thread with the activity as argument, and only after the
                    // stored data has been loaded.
                    XtreamBackgroundUpdater.updateLiveTvIfNeeded(this)
                }
            }
        }

    }

    /**
     * Flow: get the device id, ask RemotePlaylistManager for a pending request, check with
     * shouldLaunch, extract Xtream credentials from the URL, then hand everything to
     * XtreamLoginActivity as extras. The network and parsing steps run on a worker thread; only
     * the toast and the activity launch run on the UI thread.
     */
    private fun checkRemotePlaylist() {
        if (remotePlaylistCheckStarted) return
        // Set before the thread starts, so a second call made while the first lookup is still
        // running also returns early.
        remotePlaylistCheckStarted = true

        thread(name = "RemotePlaylistCheck", start = true) {
            try {
                val deviceId = DeviceManager.getDeviceId(this)
                val pending = RemotePlaylistManager.checkPending(deviceId)

                if (pending == null) {
                    Log.d("REMOTE_PLAYLIST", "No hay playlist remota pendiente")
                    return@thread
                }

                // If shouldLaunch returns false for this requestId, the method stops here and
                // nothing is shown or launched.
                if (!RemotePlaylistManager.shouldLaunch(this, pending.requestId)) return@thread

                val credentials = RemotePlaylistManager.extractXtreamCredentials(pending.playlistUrl)

                // A null result means the playlist URL could not be split into server, username
                // and password. The request is logged and dropped.
                if (credentials == null) {
                    Log.e("REMOTE_PLAYLIST", "URL remota no compatible: ${pending.playlistUrl}")
                    return@thread
                }

                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread

                    Toast.makeText(
                        this,
                        "Playlist remota recibida: ${pending.playlistName}",
                        Toast.LENGTH_LONG
                    ).show()

                    // Marked as started on the UI thread, just before the login screen opens with
                    // the request id.
                    RemotePlaylistManager.markStarted(this, pending.requestId)

                    // m3u_auto_import set to true together with the credential extras lets the
                    // login screen import without user input. The request id and device id are
                    // passed along with them.
                    val intent = Intent(this, XtreamLoginActivity::class.java)
                    intent.putExtra("m3u_auto_import", true)
                    intent.putExtra("m3u_server", credentials.server)
                    intent.putExtra("m3u_username", credentials.username)
                    intent.putExtra("m3u_password", credentials.password)
                    intent.putExtra("m3u_playlist_name", pending.playlistName)
                    intent.putExtra("remote_request_id", pending.requestId)
                    intent.putExtra("remote_device_id", deviceId)
                    startActivity(intent)
                }
            } catch (e: Exception) {
                Log.e("REMOTE_PLAYLIST", "Error comprobando carga remota", e)
            }
        }
    }

    /**
     * Shows a neutral placeholder first. A worker thread then asks LicenseManager and swaps in one
     * of three final states.
     */
    private fun updateDeviceStatus() {
        val txtDeviceStatus = findViewById<TextView>(R.id.txtDeviceStatus)

        setDeviceStatusStyle(
            txtDeviceStatus,
            "COMPROBANDO...",
            Color.parseColor("#19E7FF")
        )

        thread(name = "DeviceLicenseStatus", start = true) {
            val deviceId = DeviceManager.getDeviceId(this)
            val licenseResponse = LicenseManager.checkLicense(this, deviceId)

            // A null response counts as inactive with zero server trial days. optString and optInt
            // provide the same defaults when the fields are missing.
            val status = licenseResponse?.optString("status", "inactive") ?: "inactive"
            val serverTrialDays = licenseResponse?.optInt("trial_days", 0) ?: 0
            val localTrialDays = LicenseManager.getRemainingTrialDays(this)

            val finalText: String
            val finalColor: Int

            // Cases are checked in order. Example: a null response with 3 local trial days gives
            // trial mode. A response with status "inactive", trial_days 0 and 5 local days gives
            // inactive, because local days count only when there is no server response.
            when {
                status.equals("active", ignoreCase = true) -> {
                    finalText = "DISPOSITIVO ACTIVO\nID DISPOSITIVO: $deviceId"
                    finalColor = Color.parseColor("#00FF88")
                }

                serverTrialDays > 0 || (licenseResponse == null && localTrialDays > 0) -> {
                    finalText = "MODO PRUEBA\nID DISPOSITIVO: $deviceId"
                    finalColor = Color.parseColor("#FFC107")
                }

                else -> {
                    finalText = "DISPOSITIVO INACTIVO\nID DISPOSITIVO: $deviceId"
                    finalColor = Color.parseColor("#FF4D6D")
                }
            }

            // Skipped if the activity finished while the license check was running.
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread

                setDeviceStatusStyle(txtDeviceStatus, finalText, finalColor)
            }
        }
    }

    /**
     * Colors the text in up to three spans. Example: for "MODO PRUEBA\nID DISPOSITIVO: X",
     * firstBreak is 11, the state color covers 0–11, the label color covers 12–27 (label length
     * 15) and white covers 27 to the end. "COMPROBANDO..." has no line break, so the whole text
     * takes the state color.
     */
    private fun setDeviceStatusStyle(view: TextView, text: String, stateColor: Int) {
        val deviceIdLabelColor = Color.parseColor("#FFD600")
        val spannable = SpannableString(text)
        val firstBreak = text.indexOf('\n')

        // The split path is used only when a line break exists and at least one character follows
        // it.
        if (firstBreak >= 0 && firstBreak + 1 < text.length) {
            spannable.setSpan(
                ForegroundColorSpan(stateColor),
                0,
                firstBreak,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val deviceIdLabel = "ID DISPOSITIVO:"
            val labelStart = firstBreak + 1
            // minOf keeps the label span inside the text when the second line is shorter than the
            // label.
            val labelEnd = minOf(labelStart + deviceIdLabel.length, text.length)

            spannable.setSpan(
                ForegroundColorSpan(deviceIdLabelColor),
                labelStart,
                labelEnd,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // No white span is added when nothing follows the label.
            if (labelEnd < text.length) {
                spannable.setSpan(
                    ForegroundColorSpan(Color.WHITE),
                    labelEnd,
                    text.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            spannable.setSpan(
                ForegroundColorSpan(stateColor),
                0,
                text.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        view.text = spannable

        // Tamaño del texto en sp.
        view.textSize = 13f

        // No se dibuja fondo de texto.
        view.background = null

        // Punto circular de color según el estado.
        val dot = findViewById<android.view.View?>(R.id.deviceStatusDot)

        // The status dot is optional in the layout. When present, it gets a new oval drawable
        // filled with the same state color as the first line.
        dot?.background = ShapeDrawable(OvalShape()).apply {
            paint.color = stateColor
        }
    }

    /**
     * Called only for the TV layout. Example: with density 2.0 and a height of 720 px, heightDp is
     * 360. That is below 400, so the ultra-compact sizes apply and a 40 dp button becomes 80 px.
     */
    private fun adaptSideMenusForSmallScreens() {
        val density = resources.displayMetrics.density
        val heightDp = resources.displayMetrics.heightPixels / density

        /*
         * Solo se ajustan los menús laterales cuando la altura
         * de la pantalla es pequeña.
         */
        if (heightDp >= 500f) return

        // Converts dp to pixels and truncates toward zero. Example: 46 dp at density 1.5 gives 69
        // px.
        fun dp(value: Int): Int {
            return (value * density).toInt()
        }

        // Two levels: below 500 dp the compact sizes apply, and below 400 dp the smaller set is
        // used.
        val ultraCompact = heightDp < 400f

        val buttonSizeDp = if (ultraCompact) 40 else 46
        val buttonMarginDp = if (ultraCompact) 2 else 4
        val sideWidthDp = if (ultraCompact) 62 else 70
        val emojiTextSize = if (ultraCompact) 20f else 23f

        // Iconos superiores izquierdos: búsqueda, recargar, historial, premium.
        val compactIconIds = intArrayOf(
            R.id.btnSearch,
            R.id.btnReload,
            R.id.btnHistory,
            R.id.btnPremium
        )

        // Only views whose layout params are LinearLayout.LayoutParams are resized; any other view
        // is left unchanged.
        compactIconIds.forEach { id ->
            val view = findViewById<android.view.View>(id)
            val layoutParams = view.layoutParams as? LinearLayout.LayoutParams

            if (layoutParams != null) {
                layoutParams.width = dp(buttonSizeDp)
                layoutParams.height = dp(buttonSizeDp)
                layoutParams.bottomMargin =
                    if (id == R.id.btnSettings) 0 else dp(buttonMarginDp)

                // Layout params have to be assigned back so the view requests a new layout with
                // the changed size.
                view.layoutParams = layoutParams

                // Text-based icons also get a smaller font to match the reduced button size.
                if (view is android.widget.TextView) {
                    view.textSize = emojiTextSize
                }
            }
        }

        // Logo superior izquierdo.
        val imgLogoLeft = findViewById<android.view.View>(R.id.imgLogoLeft)
        // The logo's parent is taken to be the left menu column, and its width and padding are
        // adjusted below.
        val logoParams = imgLogoLeft.layoutParams as LinearLayout.LayoutParams

        logoParams.width = dp(if (ultraCompact) 40 else 46)
        logoParams.height = dp(if (ultraCompact) 40 else 46)
        logoParams.bottomMargin = dp(if (ultraCompact) 4 else 6)

        imgLogoLeft.layoutParams = logoParams

        // Ancho del panel izquierdo.
        val leftMenu = imgLogoLeft.parent as? LinearLayout
        // Skipped if the logo's parent is not a LinearLayout.
        if (leftMenu != null) {
            val menuParams = leftMenu.layoutParams as? LinearLayout.LayoutParams

            if (menuParams != null) {
                menuParams.width = dp(sideWidthDp)
                menuParams.marginStart = dp(6)
                menuParams.topMargin = dp(6)
                menuParams.bottomMargin = dp(6)
                leftMenu.layoutParams = menuParams
            }

            leftMenu.setPadding(
                leftMenu.paddingLeft,
                dp(4),
                leftMenu.paddingRight,
                dp(4)
            )
        }
    }

    /**
     * Runs on the MainDataLoader thread. Each repository is emptied with clear and then refilled
     * with addAll from its storage class, so nothing from an earlier load is kept. Per-playlist
     * content depends on the selected playlist id; favorites and continue items are loaded without
     * an id.
     */
    private fun loadStoredData() {
        val loadedPlaylists = PlaylistStorage.loadPlaylists(this)
        PlaylistRepository.playlists.clear()
        PlaylistRepository.playlists.addAll(loadedPlaylists)

        Log.d("MAIN_PLAYLISTS", "Playlists=${PlaylistRepository.playlists.size}")

        // A playlist_id extra in the launching intent takes precedence over the saved selection.
        val requestedPlaylistId =
            intent.getStringExtra("playlist_id")

        val savedPlaylistId =
            if (!requestedPlaylistId.isNullOrBlank()) requestedPlaylistId
            else PlaylistStorage.loadSelectedPlaylistId(this)

        Log.d(
            "MAIN_PLAYLIST",
            "Intent=$requestedPlaylistId activa=$savedPlaylistId"
        )

        // Example: the intent has no id, the saved id is "b" and the stored playlists are "a" and
        // "c". Because "b" is not among them, "a", the first playlist, is chosen. With no
        // playlists at all the result is an empty string.
        val playlistId =
            savedPlaylistId.takeIf { candidatePlaylistId ->
                !candidatePlaylistId.isNullOrBlank() &&
                    PlaylistRepository.playlists.any {
                        it.id == candidatePlaylistId
                    }
            } ?: PlaylistRepository.playlists.firstOrNull()?.id.orEmpty()

        if (playlistId.isNotBlank()) {
            val selectedOk =
                PlaylistRepository.selectPlaylist(playlistId)

            // The choice is saved only when the repository accepts it, so the next launch does not
            // start from an id that was rejected.
            if (selectedOk) {
                PlaylistStorage.saveSelectedPlaylistId(this, playlistId)
            }

            Log.d(
                "MAIN_PLAYLIST",
                "playlistId=$playlistId selected=$selectedOk"
            )
        } else {
            Log.w("MAIN_PLAYLIST", "No hay ninguna playlist guardada")
        }

        // Read back from the repository instead of using playlistId, so the content loads below
        // match whatever the repository actually holds.
        val selectedPlaylistId =
            PlaylistRepository.selectedPlaylistId

        // All six content collections are loaded for the same selected playlist id, so they stay
        // consistent with one another.
        if (selectedPlaylistId.isNotBlank()) {
            val loadedChannels = ChannelStorage.loadChannels(this, selectedPlaylistId)
            ChannelRepository.channels.clear()
            ChannelRepository.channels.addAll(loadedChannels)
            Log.d("LOAD_CHANNELS", "Canales=${ChannelRepository.channels.size}")

            val loadedCategories = CategoryStorage.loadCategories(this, selectedPlaylistId)
            CategoryRepository.categories.clear()
            CategoryRepository.categories.addAll(loadedCategories)
            Log.d("LOAD_CATEGORIES", "Categorias TV=${CategoryRepository.categories.size}")

            val loadedMovies = MovieStorage.loadMovies(this, selectedPlaylistId)
            MovieRepository.movies.clear()
            MovieRepository.movies.addAll(loadedMovies)
            Log.d("LOAD_MOVIES", "Peliculas=${MovieRepository.movies.size}")

            val loadedSeries = SeriesStorage.loadSeries(this, selectedPlaylistId)
            SeriesRepository.series.clear()
            SeriesRepository.series.addAll(loadedSeries)
            Log.d("LOAD_SERIES", "Series=${SeriesRepository.series.size}")

            val loadedMovieCategories = MovieCategoryStorage.loadCategories(this, selectedPlaylistId)
            MovieCategoryRepository.categories.clear()
            MovieCategoryRepository.categories.addAll(loadedMovieCategories)
            Log.d("LOAD_MOVIE_CATEGORIES", "Categorias peliculas=${MovieCategoryRepository.categories.size}")

            val loadedSeriesCategories = SeriesCategoryStorage.loadCategories(this, selectedPlaylistId)
            SeriesCategoryRepository.categories.clear()
            SeriesCategoryRepository.categories.addAll(loadedSeriesCategories)
            Log.d("LOAD_SERIES_CATEGORIES", "Categorias series=${SeriesCategoryRepository.categories.size}")
        } else {
            // With no selected playlist, every per-playlist collection is emptied so no content
            // from a previous playlist remains.
            ChannelRepository.channels.clear()
            CategoryRepository.categories.clear()
            MovieRepository.movies.clear()
            SeriesRepository.series.clear()
            MovieCategoryRepository.categories.clear()
            SeriesCategoryRepository.categories.clear()
        }

        // Favorites, favorite movies, favorite series and continue items are loaded without a
        // playlist id. They are reloaded whichever playlist is selected.
        val loadedFavorites = FavoriteStorage.loadFavorites(this)
        FavoriteRepository.favorites.clear()
        FavoriteRepository.favorites.addAll(loadedFavorites)
        Log.d("LOAD_FAVORITES", "Favoritos TV=${FavoriteRepository.favorites.size}")

        val loadedFavoriteMovies = FavoriteMovieStorage.load(this)
        FavoriteMovieRepository.favorites.clear()
        FavoriteMovieRepository.favorites.addAll(loadedFavoriteMovies)

        val loadedFavoriteSeries = FavoriteSeriesStorage.load(this)
        FavoriteSeriesRepository.favorites.clear()
        FavoriteSeriesRepository.favorites.addAll(loadedFavoriteSeries)

        val loadedContinue = ContinueStorage.load(this)
        ContinueRepository.items.clear()
        ContinueRepository.items.addAll(loadedContinue)
    }
    /**
     * These nine buttons need the loaded repositories. Missing ids are skipped through the
     * null-safe call. Settings, premium, reload, contact and the other buttons stay enabled at all
     * times.
     */
    private fun setContentButtonsEnabled(enabled: Boolean) {
        val ids = intArrayOf(
            R.id.btnTv,
            R.id.btnMovies,
            R.id.btnSeries,
            R.id.btnRadio,
            R.id.btnFavorites,
            R.id.btnSearch,
            R.id.btnFavMovies,
            R.id.btnFavSeries,
            R.id.btnContinue
        )

        ids.forEach { id ->
            findViewById<android.view.View?>(id)?.isEnabled = enabled
        }
    }

    /**
     * Logs and returns when the id is not in the layout, so a layout variant without the button
     * does not crash.
     */
    private fun startButton(id: Int, activity: Class<*>) {
        val button = findViewById<android.view.View>(id)

        if (button == null) {
            Log.e("START_BUTTON", "No existe el botón con id: $id")
            return
        }

        button.setOnClickListener {
            startActivity(Intent(this, activity))
        }
    }

    /**
     * The touch layout removes all focus styling. The TV layout grows and raises the focused
     * button and turns off clipping in every ancestor so the enlarged button is not cut off.
     */
    private fun setupFocusEffect(view: android.view.View) {
        val isMobileLayout = findViewById<android.view.View?>(R.id.mobileMainScroll) != null

        if (isMobileLayout) {
            // Any running animation is cancelled first so the reset values below are not
            // overwritten by an animation still in progress.
            view.animate().cancel()

            // Móvil/táctil: sin escala, elevación ni transparencia.
            view.scaleX = 1f
            view.scaleY = 1f
            view.translationZ = 0f
            view.elevation = 0f
            view.alpha = 1f

            // On touch screens, focus only restores full opacity.
            view.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.alpha = 1f
                }
            }
            return
        }

        // TV: los contenedores no recortan el botón ampliado al recibir el foco.
        generateSequence(view.parent) { it.parent }
            .takeWhile { it is ViewGroup }
            .filterIsInstance<ViewGroup>()
            .forEach { parent ->
                parent.clipChildren = false
                parent.clipToPadding = false
            }

        // Opacidad completa del botón.
        view.alpha = 1f

        // Cancelling first lets a quick change of focus reverse a half-finished animation. Gaining
        // focus scales to 1.055 with translationZ 32 over 150 ms; losing focus returns to 1 and 0
        // over 180 ms. Elevation changes at once and is not animated.
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()

            if (hasFocus) {
                v.animate()
                    .scaleX(1.055f)
                    .scaleY(1.055f)
                    .translationZ(32f)
                    .setDuration(150)
                    .start()

                v.alpha = 1f
                v.elevation = 32f

            } else {
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .setDuration(180)
                    .start()

                v.alpha = 1f
                v.elevation = 0f
            }
        }
    }

    /**
     * Links the left menu into a vertical chain, each item pointing right to btnTv, and makes the
     * right-hand grid focusable. Missing ids are dropped by mapNotNull, so the chain closes around
     * them. Example: if btnHistory is absent, btnReload links down directly to btnPremium.
     */
    private fun setupTvMainNavigation() {
        val rightFirst = R.id.btnTv

        val leftMenuIds = listOf(
            R.id.navHome,
            R.id.btnSearch,
            R.id.btnReload,
            R.id.btnHistory,
            R.id.btnPremium
        )

        val leftViews = leftMenuIds.mapNotNull { id ->
            findViewById<android.view.View?>(id)
        }

        leftViews.forEachIndexed { index, view ->
            view.isFocusable = true
            view.isFocusableInTouchMode = true

            if (index > 0) {
                view.nextFocusUpId = leftViews[index - 1].id
            }

            if (index < leftViews.lastIndex) {
                view.nextFocusDownId = leftViews[index + 1].id
            }

            // Left points to the view itself, so pressing D-pad left in the first column leaves
            // focus where it is.
            view.nextFocusLeftId = view.id
            view.nextFocusRightId = rightFirst

            // Right is handled by hand and the key is consumed only when btnTv actually takes
            // focus. Otherwise the event falls back to nextFocusRightId.
            view.setOnKeyListener { _, keyCode, event ->
                if (
                    event.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                ) {
                    findViewById<android.view.View?>(rightFirst)?.requestFocus() == true
                } else {
                    false
                }
            }
        }

        // The right-hand buttons only get focusability. Movement between them uses the platform's
        // default focus search.
        val rightIds = intArrayOf(
            R.id.btnTv,
            R.id.btnMovies,
            R.id.btnSeries,
            R.id.btnRadio,
            R.id.btnM3u,
            R.id.btnSettings,
            R.id.btnFavorites,
            R.id.btnFavMovies,
            R.id.btnFavSeries,
            R.id.btnContinue,
            R.id.btnRecommended,
            R.id.btnContact
        )

        rightIds.forEach { id ->
            findViewById<android.view.View?>(id)?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
            }
        }
    }

    /**
     * Takes a baseline sample so that the first tick, 2 s later, has an interval to measure.
     * Removing callbacks first keeps a repeated call from starting a second chain.
     */
    private fun startRealNetworkSpeedMonitor() {
        lastNetworkRxBytes = TrafficStats.getTotalRxBytes()
        lastNetworkSampleTime = SystemClock.elapsedRealtime()

        networkSpeedHandler.removeCallbacks(networkSpeedRunnable)
        networkSpeedHandler.postDelayed(networkSpeedRunnable, 2000)
    }

    /**
     * Measures the download rate from the device-wide receive counter. Example: 2,500,000 bytes in
     * 2000 ms gives 1,250,000 B/s, which is 10.0 Mbps. The sample is always stored afterwards, so
     * each tick measures only the interval since the previous one.
     */
    private fun updateRealNetworkSpeed() {
        // Returns without resampling when the layout has no speed label, so the stored baseline is
        // not updated.
        val txt = findViewById<TextView?>(R.id.txtNetworkSpeed) ?: return

        val currentRxBytes = TrafficStats.getTotalRxBytes()
        val now = SystemClock.elapsedRealtime()

        // Shows "--" and starts a new baseline when the counter is unsupported, when it has gone
        // backwards (for example after a counter reset), or when no time has passed, which would
        // otherwise divide by zero.
        if (
            currentRxBytes == TrafficStats.UNSUPPORTED.toLong() ||
            lastNetworkRxBytes == TrafficStats.UNSUPPORTED.toLong() ||
            currentRxBytes < lastNetworkRxBytes ||
            now <= lastNetworkSampleTime
        ) {
            txt.text = "VELOCIDAD\n--"
            lastNetworkRxBytes = currentRxBytes
            lastNetworkSampleTime = now
            return
        }

        val bytesPerSecond = (currentRxBytes - lastNetworkRxBytes) /
            ((now - lastNetworkSampleTime) / 1000.0)

        val mbps = (bytesPerSecond * 8.0) / 1_000_000.0
        txt.text = String.format(Locale.getDefault(), "VELOCIDAD\n%.1f Mbps", mbps)

        lastNetworkRxBytes = currentRxBytes
        lastNetworkSampleTime = now
    }

    /**
     * The location and weather requests run on a worker thread; the permission request below runs
     * on the calling thread. The device's last known location is tried first. An IP-based lookup
     * is the fallback, and any failure ends with placeholder text.
     */
    private fun loadWeather(
        txtWeatherInfo: TextView,
        txtLocationInfo: TextView
    ) {
        thread(
            name = "WeatherLocation",
            start = true
        ) {
            try {
                // A new client is created on every call, including each 15-minute refresh.
                val client = OkHttpClient()
                val deviceLocation = getBestDeviceLocation()

                val latitude: Double
                val longitude: Double
                val city: String

                if (deviceLocation != null) {
                    latitude = deviceLocation.latitude
                    longitude = deviceLocation.longitude
                    // The city name comes from reverse geocoding, which falls back to a generic
                    // label instead of throwing.
                    city = getCityFromCoordinates(
                        latitude = latitude,
                        longitude = longitude
                    )
                } else {
                    /*
                     * Plan B:
                     * si no hay ubicación del dispositivo o el permiso no está aceptado,
                     * usamos la ubicación aproximada por IP.
                     */
                    val ipRequest = Request.Builder()
                        .url("https://ipwho.is/")
                        .build()

                    // use closes the response even when an exception is thrown. A non-2xx code or
                    // an empty body becomes an exception that the outer catch handles.
                    val ipText = client.newCall(ipRequest).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw IllegalStateException(
                                "Error obteniendo ubicación IP: ${response.code}"
                            )
                        }

                        response.body?.string()
                            ?: throw IllegalStateException(
                                "Respuesta de ubicación vacía"
                            )
                    }

                    val ipJson = JSONObject(ipText)

                    // A missing "success" field counts as success. Only an explicit false fails
                    // the lookup.
                    if (!ipJson.optBoolean("success", true)) {
                        throw IllegalStateException(
                            "No se pudo obtener la ubicación por IP"
                        )
                    }

                    // getDouble throws when a coordinate is missing, and the placeholder path in
                    // the catch block handles it.
                    latitude = ipJson.getDouble("latitude")
                    longitude = ipJson.getDouble("longitude")
                    city = ipJson.optString("city", "")
                        .trim()
                        .ifBlank { "Tu zona" }
                }

                // Only the current temperature and weather code are requested for the coordinates
                // found above.
                val weatherUrl =
                    "https://api.open-meteo.com/v1/forecast" +
                        "?latitude=$latitude" +
                        "&longitude=$longitude" +
                        "&current=temperature_2m,weather_code"

                val weatherRequest = Request.Builder()
                    .url(weatherUrl)
                    .build()

                val weatherText =
                    client.newCall(weatherRequest).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw IllegalStateException(
                                "Error obteniendo el tiempo: ${response.code}"
                            )
                        }

                        response.body?.string()
                            ?: throw IllegalStateException(
                                "Respuesta del tiempo vacía"
                            )
                    }

                val weatherJson = JSONObject(weatherText)
                val current = weatherJson.getJSONObject("current")

                val temperature = current.getDouble("temperature_2m")
                val weatherCode = current.getInt("weather_code")

                // Any code not listed falls back to the globe icon.
                val weatherIcon = when (weatherCode) {
                    0 -> "☀"               // Despejado
                    1, 2 -> "🌤"           // Poco nuboso
                    3 -> "☁"               // Nublado
                    45, 48 -> "🌫"         // Niebla
                    51, 53, 55 -> "🌦"      // Llovizna
                    61, 63, 65 -> "🌧"      // Lluvia
                    71, 73, 75 -> "❄"      // Nieve
                    95 -> "⛈"              // Tormenta
                    else -> "🌍"
                }

                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread

                    txtLocationInfo.text = city
                    // The temperature is truncated, not rounded. Example: 21.8 shows as 21°C.
                    txtWeatherInfo.text =
                        "$weatherIcon ${temperature.toInt()}°C"
                }

            } catch (e: Exception) {
                Log.e(
                    "WEATHER_LOCATION",
                    "Error obteniendo ubicación/tiempo",
                    e
                )

                // On any failure both views get placeholders, so text from an earlier successful
                // refresh is replaced.
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread

                    txtLocationInfo.text = "Ubicación no disponible"
                    txtWeatherInfo.text = "--"
                }
            }
        }

        /*
        * Pide permiso de ubicación si aún no está concedido.
        * Si el usuario lo acepta, en la siguiente carga del tiempo tendremos
        * una ubicación más precisa que la aproximada por IP.
        * Solo se pide una vez por pantalla, no en cada actualización periódica.
        */
        if (
            !locationPermissionRequested &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Set before the request so that later refreshes do not ask again, whatever the user
            // answers.
            locationPermissionRequested = true
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                locationPermissionRequestCode
            )
        }
    }

    /**
     * Returns the newest last-known fix from all enabled providers, or null when neither location
     * permission is granted or no provider has a fix. It requests no new fix, so the result may be
     * old.
     */
    @SuppressLint("MissingPermission")
    private fun getBestDeviceLocation(): Location? {
        val hasCoarse =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        val hasFine =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        // Either permission is enough to read last-known locations.
        if (!hasCoarse && !hasFine) return null

        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val providers =
            try {
                // getProviders(true) lists only enabled providers. If it throws, an empty list
                // leads to a null result.
                locationManager.getProviders(true)
            } catch (_: Exception) {
                emptyList()
            }

        var bestLocation: Location? = null

        // Exceptions are caught per provider, so one failing provider does not stop the others
        // from being checked.
        providers.forEach { provider ->
            try {
                val location =
                    locationManager.getLastKnownLocation(provider)

                if (location != null) {
                    // Compared by fix time. Example: a fix at time 1000 replaces one at time 900.
                    if (
                        bestLocation == null ||
                        location.time > bestLocation!!.time
                    ) {
                        bestLocation = location
                    }
                }
            } catch (_: SecurityException) {
            } catch (_: Exception) {
            }
        }

        return bestLocation
    }

    /**
     * Runs on the weather worker thread because the geocoder call blocks. The name is chosen in
     * order: locality, then subAdminArea, then adminArea, skipping blank values, with a fixed
     * label when all are missing or the lookup fails.
     */
    private fun getCityFromCoordinates(
        latitude: Double,
        longitude: Double
    ): String {
        return try {
            val geocoder = Geocoder(this, Locale.getDefault())

            val address =
                geocoder.getFromLocation(latitude, longitude, 1)
                    ?.firstOrNull()

            address?.locality
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: address?.subAdminArea
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                ?: address?.adminArea
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                ?: "Tu ubicación"
        } catch (_: Exception) {
            "Tu ubicación"
        }
    }

    /**
     * After the location dialog, the weather is reloaded only when at least one permission was
     * granted. Without the request-code check, other permission results would also trigger a
     * reload.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        // Solo se recarga si se concedió algún permiso; si no, se volvería a pedir sin fin.
        if (
            requestCode == locationPermissionRequestCode &&
            grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        ) {
            // The location view is resolved again with the same fallback to the weather view that
            // onCreate uses.
            val txtWeatherInfo =
                findViewById<TextView>(R.id.txtWeatherInfo)

            val txtLocationInfo =
                findViewById<TextView?>(R.id.txtLocationInfo)
                    ?: txtWeatherInfo

            loadWeather(
                txtWeatherInfo,
                txtLocationInfo
            )
        }
    }

    /**
     * A null result from UpdateManager means nothing to offer. Otherwise the dialog is built on
     * the UI thread, and any parsing or package lookup error is printed and ignored.
     */
    private fun checkForUpdates() {
        UpdateManager.check { update ->
            if (update == null) return@check

            runOnUiThread {
                try {
                    // getInt throws if "versionCode" is missing, which leads to the catch below
                    // and no dialog.
                    val latestVersion = update.getInt("versionCode")

                    val packageInfo =
                        packageManager.getPackageInfo(packageName, 0)

                    // On API 28 and above the long version code is truncated to Int so it can be
                    // compared with the server's Int.
                    val currentVersion =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode.toInt()
                        } else {
                            @Suppress("DEPRECATION")
                            packageInfo.versionCode
                        }

                    // Example: a server versionCode of 12 against an installed 11 shows the
                    // dialog; 11 against 11 shows nothing.
                    if (latestVersion > currentVersion) {
                        AlertDialog.Builder(this)
                            .setTitle("Nueva actualización")
                            .setMessage("Hay una nueva versión de SMART7SEVEN disponible.")
                            .setPositiveButton("Actualizar") { _, _ ->
                                val apkUrl = update.getString("apk")
                                downloadAndInstallUpdate(apkUrl)
                            }
                            .setNegativeButton("Más tarde", null)
                            .show()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Queues the APK with DownloadManager in this app's external Downloads directory, then polls
     * its status every 500 ms on the main thread until it succeeds or fails. On success the
     * package installer is opened with a content URI.
     */
    private fun downloadAndInstallUpdate(apkUrl: String) {
        try {
            val fileName = "SMART7SEVEN-update.apk"

            val request = DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle("Actualizando SMART7SEVEN")
                .setDescription("Descargando la nueva versión...")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE
                )
                .setDestinationInExternalFilesDir(
                    this,
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            val downloadManager =
                getSystemService(Context.DOWNLOAD_SERVICE)
                        as DownloadManager

            // enqueue returns the id that every status query below filters on.
            val downloadId = downloadManager.enqueue(request)

            // A local handler drives the polling loop; each non-final status posts another check.
            val downloadPollHandler = Handler(Looper.getMainLooper())
            val checkDownload = object : Runnable {
                override fun run() {
                    try {
                        val query =
                            DownloadManager.Query().setFilterById(downloadId)

                        downloadManager.query(query).use { cursor ->
                            if (!cursor.moveToFirst()) {
                                // An empty cursor can appear just after enqueueing, so polling
                                // continues instead of stopping.
                                downloadPollHandler.postDelayed(this, 500)
                                return
                            }

                            val statusIndex =
                                cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_STATUS
                                )

                            when (cursor.getInt(statusIndex)) {
                                // The installer opens only if DownloadManager returns a URI.
                                // Polling ends here either way because nothing is reposted.
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    val apkUri =
                                        downloadManager.getUriForDownloadedFile(
                                            downloadId
                                        )

                                    if (apkUri != null) {
                                        val installIntent =
                                            Intent(Intent.ACTION_VIEW).apply {
                                                setDataAndType(
                                                    apkUri,
                                                    "application/vnd.android.package-archive"
                                                )
                                                // Grants the installer read access to the downloaded
                                                // file's content URI.
                                                addFlags(
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                )
                                                // NEW_TASK launches the installer in its own task.
                                                addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                                )
                                            }

                                        startActivity(installIntent)
                                    }
                                }

                                // A failed download shows an error dialog and ends polling.
                                DownloadManager.STATUS_FAILED -> {
                                    AlertDialog.Builder(this@MainActivity)
                                        .setTitle("Error de actualización")
                                        .setMessage(
                                            "No se ha podido descargar la actualización."
                                        )
                                        .setPositiveButton("Aceptar", null)
                                        .show()
                                }

                                else -> {
                                    // Pending, running and paused states keep polling every 500
                                    // ms.
                                    downloadPollHandler.postDelayed(this, 500)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // An exception inside a check is logged and also ends polling, since no
                        // new check is posted.
                        Log.e("UPDATE", "Error comprobando descarga", e)
                    }
                }
            }

            // The first check runs on the next loop iteration, not after a delay.
            downloadPollHandler.post(checkDownload)
        } catch (e: Exception) {
            // Covers errors before polling starts, such as building the request or enqueueing it,
            // and reports them in a dialog.
            Log.e("UPDATE", "Error iniciando actualización", e)

            AlertDialog.Builder(this)
                .setTitle("Error de actualización")
                .setMessage("No se ha podido iniciar la descarga.")
                .setPositiveButton("Aceptar", null)
                .show()
        }
    }

    /**
     * Stops the network speed, clock and weather chains so they do not run after destruction.
     */
    override fun onDestroy() {
        networkSpeedHandler.removeCallbacks(networkSpeedRunnable)
        // A null token removes every pending callback and message on this handler, which covers
        // both the clock and weather chains.
        handler.removeCallbacksAndMessages(null)

        // Cleanup runs before super.onDestroy, while the activity is still in a valid state.
        super.onDestroy()
    }
}

/*
 * Keeps a single ExoPlayer for the whole process, so PlayerViews on different screens share one
 * playback session. The first getPlayer call builds it lazily, with an OkHttp-backed network
 * source, decoder fallback and media audio attributes. Every other method goes through getPlayer,
 * so any call after release builds a fresh player. Callers bind a view with attach or
 * reconnectSurface, start a stream with play or restart, and unbind with detach. currentUrl
 * records what was last loaded and is cleared when loading fails or the player is released.
 */
package com.example.smart7seven

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object SharedPlayerManager {

    /**
     * Sent as the User-Agent header on every HTTP request made through OkHttpDataSource.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

    /**
     * Null until the first getPlayer call, and null again after release.
     */
    private var player: ExoPlayer? = null
    /**
     * Lets play tell a repeat request apart from a channel change. It is null after a failed load
     * or a release.
     */
    private var currentUrl: String? = null

    /**
     * Follows redirects, including switches between http and https, with a 15 s connect timeout
     * and a 30 s read timeout.
     */
    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun getPlayer(context: Context): ExoPlayer {
        if (player == null) {
            val okHttpClient = createOkHttpClient()

            val httpFactory = OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent(USER_AGENT)

            // DefaultDataSource serves local schemes such as file or content itself and hands
            // network URIs to httpFactory.
            val dataSourceFactory = DefaultDataSource.Factory(
                context.applicationContext,
                httpFactory
            )

            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

            // Decoder fallback lets the player try another decoder when the first one fails to
            // initialise. EXTENSION_RENDERER_MODE_ON uses extension renderers when they are
            // present, ranked after the core ones.
            val renderersFactory = DefaultRenderersFactory(context.applicationContext)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build()

            // Passing false for handleAudioFocus means the player neither requests nor reacts to
            // audio focus.
            player = ExoPlayer.Builder(context.applicationContext, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setAudioAttributes(audioAttributes, false)
                .build()
        }

        return player!!
    }

    /**
     * Volume is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0. Audio overrides are cleared and
     * audio is re-enabled, so a track choice left by an earlier screen does not carry over.
     */
    fun attach(playerView: PlayerView, context: Context, volume: Float): ExoPlayer {
        val exo = getPlayer(context)

        playerView.player = exo
        exo.volume = volume.coerceIn(0f, 1f)
        exo.trackSelectionParameters = exo.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .build()

        return exo
    }

    /**
     * Unbinds only when this view shows the shared player, so a view bound to some other player is
     * left as it is.
     */
    fun detach(playerView: PlayerView) {
        if (playerView.player == player) {
            playerView.player = null
        }
    }

    /**
     * A blank URL, a parse failure or a URI without a scheme is logged and returns without
     * touching the player.
     */
    fun play(context: Context, url: String) {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) {
            Log.e("SHARED_PLAYER", "URL vacía")
            return
        }

        val uri = try {
            Uri.parse(cleanUrl)
        } catch (e: Exception) {
            Log.e("SHARED_PLAYER", "URL inválida: $cleanUrl", e)
            return
        }

        if (uri.scheme.isNullOrBlank()) {
            Log.e("SHARED_PLAYER", "URL sin esquema: $cleanUrl")
            return
        }

        try {
            val exo = getPlayer(context)

            val sameStream = currentUrl == cleanUrl && exo.mediaItemCount > 0
            if (!sameStream) {
                exo.stop()
                exo.clearMediaItems()

                val mediaItem = MediaItem.fromUri(uri)
                exo.setMediaItem(mediaItem)
                currentUrl = cleanUrl
                exo.prepare()
            }

            exo.play()
        } catch (e: Exception) {
            // Clearing currentUrl makes the next play call reload instead of treating the stream
            // as already loaded.
            Log.e("SHARED_PLAYER", "Error cambiando canal: $cleanUrl", e)
            currentUrl = null
        }
    }

    /**
     * When the view already holds this player, it is set to null first so the view drops and
     * re-acquires its video surface.
     */
    fun reconnectSurface(
        playerView: PlayerView,
        context: Context,
        volume: Float = 1f
    ): ExoPlayer {
        val exo = getPlayer(context)

        try {
            if (playerView.player == exo) {
                playerView.player = null
            }

            playerView.player = exo
            exo.volume = volume.coerceIn(0f, 1f)
            Log.d("SHARED_PLAYER", "Surface de video reconectada")
        } catch (e: Exception) {
            Log.e("SHARED_PLAYER", "Error reconectando Surface de video", e)
        }

        return exo
    }

    /**
     * Always reloads, even for the URL already playing, and skips play's scheme check.
     * playWhenReady starts playback as soon as preparation completes.
     */
    fun restart(context: Context, url: String) {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return

        try {
            val exo = getPlayer(context)

            exo.stop()
            exo.clearMediaItems()

            val mediaItem = MediaItem.fromUri(cleanUrl)
            exo.setMediaItem(mediaItem)
            currentUrl = cleanUrl

            exo.prepare()
            exo.playWhenReady = true
            Log.d("SHARED_PLAYER", "Stream reiniciado")
        } catch (e: Exception) {
            currentUrl = null
            Log.e("SHARED_PLAYER", "Error reiniciando stream", e)
        }
    }

    /**
     * Creates the player if none exists, for example right after release.
     */
    fun setVolume(context: Context, volume: Float) {
        getPlayer(context).volume = volume.coerceIn(0f, 1f)
    }

    fun currentUrl(): String? = currentUrl

    /**
     * Afterwards player is null, so the next getPlayer call builds a new instance.
     */
    fun release() {
        player?.stop()
        player?.clearMediaItems()
        player?.release()
        player = null
        currentUrl = null
    }
}

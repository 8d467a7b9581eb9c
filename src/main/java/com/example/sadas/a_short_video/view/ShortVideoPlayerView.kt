/*
 * Plays one URL with a MediaPlayer that is created only when needed. setUp just records the URL
 * and shows the poster, and the first start() creates the player and prepares it in the
 * background. The prepared, startWhenPrepared and pendingSeek flags carry a start or seek asked
 * for before preparation into the prepared listener, and release() clears them all. While playing,
 * a main-looper handler reports progress every 100 ms. The surface callbacks attach or detach the
 * display as the surface comes and goes.
 */
package com.example.sadas.a_short_video.view

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * The drama player: plays one URL with a [MediaPlayer] onto this surface and reports its state
 * through the setOn* callbacks. [setUp] starts a new play (poster shown); [start] prepares on demand.
 */
class ShortVideoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), SurfaceHolder.Callback {

    /**
     * Empty means start() does nothing.
     */
    private var videoUrl = ""
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var startWhenPrepared = false
    /**
     * -1 means no seek is waiting.
     */
    private var pendingSeek = -1L
    /**
     * Remembered so play hides the poster only once per show.
     */
    private var posterShowing = true
    private var posterCallback: (Boolean) -> Unit = {}
    private var startCallback: () -> Unit = {}
    private var pauseCallback: () -> Unit = {}
    private var progressCallback: (Long) -> Unit = {}
    private var bufferingCallback: () -> Unit = {}
    private var errorCallback: () -> Unit = {}
    private var completeCallback: () -> Unit = {}
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * The runnable posts itself again every 100 ms until pause, release or completion removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            mediaPlayer?.let { progressCallback(it.currentPosition.toLong()) }
            ticker.postDelayed(this, 100)
        }
    }

    init {
        holder.addCallback(this)
    }

    fun setOnVideoPosterVisible(l: (Boolean) -> Unit) { posterCallback = l }
    fun setOnVideoStart(l: () -> Unit) { startCallback = l }
    fun setOnVideoPause(l: () -> Unit) { pauseCallback = l }
    fun setOnProgressUpdate(l: (progress: Long) -> Unit) { progressCallback = l }
    fun setOnVideoBuffering(l: () -> Unit) { bufferingCallback = l }
    fun setOnVideoError(l: () -> Unit) { errorCallback = l }
    fun setOnVideoComplete(l: () -> Unit) { completeCallback = l }

    /**
     * False before preparation and after release.
     */
    val isInPlayingState: Boolean get() = mediaPlayer?.isPlaying == true

    /** A new play of [url] (empty: nothing to play); any current one is dropped. */
    @Suppress("UNUSED_PARAMETER")
    fun setUp(url: String, cacheWithPlay: Boolean, title: String) {
        // Drops the old player together with any start or seek still waiting, so a seekTo meant
        // for the new URL must come after setUp.
        release()
        videoUrl = url
        showPoster(true)
    }

    fun start() {
        if (videoUrl.isEmpty()) return
        val player = mediaPlayer
        // No player: create and prepare one. Still preparing: play when ready. Prepared and
        // paused: resume. Already playing: nothing.
        when {
            player == null -> prepare()
            !prepared -> startWhenPrepared = true
            !player.isPlaying -> play(player)
        }
    }

    fun pause() {
        // Cleared even with no player, so a start still waiting for preparation is cancelled.
        startWhenPrepared = false
        val player = mediaPlayer ?: return
        // pauseCallback fires only when playback really stops here.
        if (!player.isPlaying) return
        player.pause()
        ticker.removeCallbacks(tick)
        pauseCallback()
    }

    fun seekTo(position: Long) {
        val player = mediaPlayer
        // Before preparation the position waits. seekTo(15000) during prepare is applied in the
        // prepared listener, before play starts.
        if (player != null && prepared) player.seekTo(position.toInt()) else pendingSeek = position
    }

    fun release() {
        ticker.removeCallbacks(tick)
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
        startWhenPrepared = false
        pendingSeek = -1
    }

    private fun prepare() {
        val player = MediaPlayer()
        mediaPlayer = player
        // A prepare always means to play once ready, unless pause() clears this first.
        startWhenPrepared = true
        player.setOnPreparedListener {
            prepared = true
            // The seek is applied before play, so playback starts at the saved position.
            if (pendingSeek >= 0) it.seekTo(pendingSeek.toInt())
            pendingSeek = -1
            if (startWhenPrepared) play(it)
        }
        player.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) bufferingCallback()
            false
        }
        player.setOnCompletionListener {
            ticker.removeCallbacks(tick)
            // Reports the full duration so the progress ends at the end.
            progressCallback(it.duration.toLong())
            completeCallback()
            showPoster(true)
        }
        player.setOnErrorListener { _, _, _ ->
            fail()
            true
        }
        try {
            // If the surface is not ready yet, surfaceCreated attaches it later.
            if (holder.surface?.isValid == true) player.setDisplay(holder)
            player.setDataSource(videoUrl)
            player.prepareAsync()
        } catch (e: Exception) {
            // setDataSource or prepareAsync throwing takes the same path as a playback error.
            fail()
        }
    }

    private fun play(player: MediaPlayer) {
        startWhenPrepared = false
        player.start()
        if (posterShowing) showPoster(false)
        startCallback()
        // The first progress report comes right away, then every 100 ms.
        ticker.post(tick)
    }

    private fun fail() {
        // Released before the callback, so the handler sees a player with no media and start()
        // would prepare anew.
        release()
        errorCallback()
    }

    private fun showPoster(show: Boolean) {
        posterShowing = show
        posterCallback(show)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        mediaPlayer?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detached so the player stops drawing into a surface that is gone.
        mediaPlayer?.setDisplay(null)
    }
}

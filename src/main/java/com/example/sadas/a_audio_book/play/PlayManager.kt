/*
 * Drives one MediaPlayer for the episodes of a single album and publishes the current episode,
 * position in ms and play state as LiveData. setup stores the album and its episode list, then
 * open does four things: it saves the old episode's position, releases the player, reads a start
 * position from the local or server record, and prepares a new player asynchronously. begin starts
 * playback, runs a one-second progress ticker and counts a play when the episode differs from the
 * last one counted. Pause, seek and completion save the position to Room and the server, and
 * completion moves on to the next episode. State changes run on the main thread, through MainScope
 * coroutines and a main-looper handler.
 */
package com.example.sadas.a_audio_book.play

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.example.sadas.SadaApplication
import com.example.sadas.api.RetrofitClient
import com.example.sadas.entity.MediaSubEpisodeInfo
import com.example.sadas.ext.showToast
import com.example.sadas.room.SadaDatabase
import com.example.sadas.room.table.MediaPlayRecordEntity
import com.example.sadas.store.userId
import com.example.sadas.ui.task.TaskCommonApiHelper
import com.example.sadas.utils.mapper
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The audio-book player: the episodes of one album on [MediaPlayer].
 * Play state: 0 playing, 1 paused, 2 buffering, 3 stopped, 4 finished, 5 failed.
 */
object PlayManager {
    /** Also read as [getCurrentPlayMediaId] ("" when nothing is loaded). */
    @get:JvmName("currentPlayMediaIdOrNull")
    var currentPlayMediaId: String? = null
        private set

    /**
     * The album's episode order; step and the first and last checks look ids up here.
     */
    private var subEpisodes: List<MediaSubEpisodeInfo> = emptyList()
    private val currentInfo = MutableLiveData<MediaSubEpisodeInfo>()
    private val progress = MutableLiveData<Long>()
    private val state = MutableLiveData(3)
    private var player: MediaPlayer? = null
    /**
     * True only after onPrepared; position reads, seeks and saves are made only while it is set.
     */
    private var prepared = false
    /**
     * Whether onPrepared should start playback: pause clears it, and restorePlay sets it while the
     * player is still preparing.
     */
    private var playOnPrepared = false
    /**
     * The episode whose play was last counted, so resuming or reopening that same episode does not
     * count it again.
     */
    private var countedId: String? = null
    private val scope = MainScope()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms after begin; pause, onCompleted and release remove it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            player?.takeIf { prepared }?.let { progress.value = it.currentPosition.toLong() }
            handler.postDelayed(this, 1000)
        }
    }
    /**
     * The sleep-timer action, posted by stopByTimedOff.
     */
    private val timeOff = Runnable { pause() }

    /** An episode that cannot be played (e.g. a locked one: its business code) with its id. */
    var onLoadError: (Throwable, String) -> Unit = { e, _ -> SadaApplication.application.showToast(e.message) }

    fun getCurrentPlayMediaId(): String = currentPlayMediaId.orEmpty()

    fun getCurrentPlayMediaSubEpisodeInfo(): LiveData<MediaSubEpisodeInfo> = currentInfo

    /** Position in ms. */
    fun getPlayProgress(): LiveData<Long> = progress

    fun getPlayState(): LiveData<Int> = state

    fun setupMediaInfoAndPlaySubEpisode(mediaId: String, list: List<MediaSubEpisodeInfo>, initInfo: MediaSubEpisodeInfo) =
        setup(mediaId, list, initInfo, true)

    fun setupMediaInfoAndPrepare(mediaId: String, list: List<MediaSubEpisodeInfo>, initInfo: MediaSubEpisodeInfo) =
        setup(mediaId, list, initInfo, false)

    /**
     * The album id and list are replaced before open, so step and the first and last checks use
     * the new list.
     */
    private fun setup(mediaId: String, list: List<MediaSubEpisodeInfo>, info: MediaSubEpisodeInfo, play: Boolean) {
        currentPlayMediaId = mediaId
        subEpisodes = list
        open(info, play)
    }

    /**
     * Returns false when the list is empty.
     */
    fun isFirstSubEpisodeMedia(subEpisodeId: String) = subEpisodes.firstOrNull()?.id == subEpisodeId

    fun isLastSubEpisodeMedia(subEpisodeId: String) = subEpisodes.lastOrNull()?.id == subEpisodeId

    /** Plays episode [subEpisodeId] of the current album, fetching it from the server. */
    fun startPlay(subEpisodeId: String) {
        // Asking for the episode already loaded resumes it instead of reloading it.
        if (subEpisodeId == currentInfo.value?.id) return restorePlay()
        // Without a loaded album there is nothing to fetch.
        val mediaId = currentPlayMediaId ?: return
        scope.launch {
            // A fetched episode opens and plays; any exception goes to onLoadError with the
            // requested id.
            runCatching { RetrofitClient.API_SERVICE.getMediaSubEpisodeDetail(mediaId, subEpisodeId).apiData() }
                .onSuccess { open(mapper(it, mediaId, 0L), true) }
                .onFailure { onLoadError(it, subEpisodeId) }
        }
    }

    fun playPrevious() = step(-1)

    fun playNext() = step(1)

    private fun step(offset: Int) {
        // Example: with the list [a, b, c] and b playing, the index is 1, so playNext opens c and
        // playPrevious opens a. At either end nothing happens. If the current id is not in the
        // list, the index is -1, so playNext opens the first episode and playPrevious does
        // nothing.
        val index = subEpisodes.indexOfFirst { it.id == currentInfo.value?.id }
        subEpisodes.getOrNull(index + offset)?.let { startPlay(it.id) }
    }

    /** Loads [info] and starts it from where it was left (this device's record first, then the server's). */
    private fun open(info: MediaSubEpisodeInfo, play: Boolean) {
        // The old position must be saved before release, because saveRecord reads it from the
        // prepared player.
        saveRecord()
        release()
        // Set before the coroutine so that the identity check below can detect a newer open call.
        currentInfo.value = info
        progress.value = 0L
        playOnPrepared = play
        setState(2)
        scope.launch {
            // This user's record on the device wins over the server record carried in info.
            val start = (SadaDatabase.instance.mediaPlayRecordDao().getMediaPlayRecord(info.id, userId) ?: info.record).position
            // A later open replaced the episode during the lookup, so this stale call builds no
            // player.
            if (currentInfo.value !== info) return@launch
            player = MediaPlayer().apply {
                setOnPreparedListener {
                    prepared = true
                    // Seeks only to a position strictly inside the episode; 0, or a position at or
                    // past the duration, starts from the beginning. For example, 90000 in a 600000
                    // ms episode resumes at 1:30.
                    if (start in 1 until info.duration) it.seekTo(start.toInt())
                    progress.value = it.currentPosition.toLong()
                    // Uses the latest wish, since restorePlay or pause may have changed
                    // playOnPrepared during preparation.
                    if (playOnPrepared) begin() else setState(1)
                }
                setOnCompletionListener { onCompleted() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, _, _ -> setState(5); true }
                setDataSource(info.url)
                prepareAsync()
            }
        }
    }

    private fun begin() {
        val info = currentInfo.value ?: return
        player?.start()
        setState(0)
        // Removing the ticker first keeps only one running if begin runs twice.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        if (countedId != info.id) countPlay(info)
    }

    fun restorePlay() {
        // There are three cases. No player (released or never built) reopens the current episode.
        // A preparing player starts once prepared. A prepared player that is not playing starts
        // now. A playing player is left alone.
        when {
            player == null -> currentInfo.value?.let { open(it, true) }
            !prepared -> playOnPrepared = true
            player?.isPlaying == false -> begin()
        }
    }

    fun pause() {
        playOnPrepared = false
        // An unprepared or stopped player is not paused, but the state still drops to paused from
        // playing or buffering.
        player?.takeIf { prepared && it.isPlaying }?.pause()
        handler.removeCallbacks(ticker)
        if (state.value == 0 || state.value == 2) setState(1)
        // Saves only if a prepared player exists.
        saveRecord()
    }

    /** Moves to [progress] ms. */
    fun seekTo(progress: Int) {
        // Without a prepared player nothing moves and nothing is saved.
        player?.takeIf { prepared }?.seekTo(progress) ?: return
        this.progress.value = progress.toLong()
        saveRecord()
    }

    /** Sleep timer: pauses after [minute] minutes; 0 cancels it. [custom]: typed in rather than picked (the same to the player). */
    fun stopByTimedOff(minute: Int, custom: Boolean) {
        handler.removeCallbacks(timeOff)
        // For example, 30 minutes posts pause 1,800,000 ms later; each call replaces the earlier
        // timer.
        if (minute > 0) handler.postDelayed(timeOff, minute * 60_000L)
    }

    private fun onCompleted() {
        handler.removeCallbacks(ticker)
        // Progress shows the full duration once the episode ends.
        currentInfo.value?.let { progress.value = it.duration }
        // A finished save stores position 0, so the next open starts from the beginning.
        saveRecord(true)
        setState(4)
        // At the last episode playNext finds nothing, and the state stays at 4.
        playNext()
    }

    private fun setState(value: Int) {
        state.value = value
        // Only state 0 accumulates listening time; every other state stops the count.
        if (value == 0) TaskCommonApiHelper.startToAccumulateListenPlayTime() else TaskCommonApiHelper.stopToAccumulateListenPlayTime()
    }

    private fun release() {
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
        // Resetting prepared keeps later calls away from the released player.
        prepared = false
    }

    /** Records where the current episode stands (from the start again once [finished]), here and on the server. */
    private fun saveRecord(finished: Boolean = false) {
        val info = currentInfo.value ?: return
        // Nothing is saved without a prepared player, so an episode that is still buffering keeps
        // its old record.
        val position = player?.takeIf { prepared }?.currentPosition?.toLong() ?: return
        val record = MediaPlayRecordEntity(info.id, info.mediaId, userId, if (finished) 0L else position, System.currentTimeMillis(), finished)
        scope.launch {
            // Failures are swallowed; if the database write throws, the server call is skipped.
            runCatching {
                SadaDatabase.instance.mediaPlayRecordDao().saveMediaPlayRecord(record)
                RetrofitClient.API_SERVICE.saveAudioHistory(info.mediaId, info.id, record.position)
            }
        }
    }

    private fun countPlay(info: MediaSubEpisodeInfo) {
        // Set before the request, so a failed count is not retried for this episode.
        countedId = info.id
        scope.launch {
            runCatching { RetrofitClient.API_SERVICE.addPlayCount(info.mediaId, info.id).apiData() }.onSuccess {
                // update changes currentInfo only if this episode is still the current one.
                update(info.id) { copy(playCount = it.toString()) }
                LiveEventBus.get("media_play_count_added", Boolean::class.javaObjectType).post(true)
            }
        }
    }

    /** Likes the current episode, or takes the like back. */
    fun likeOrDislikeCurrentPlayMediaSubEpisode() {
        val info = currentInfo.value ?: return
        scope.launch {
            // Sends the opposite of the current liked flag; the response's flag and count replace
            // the local ones.
            runCatching { RetrofitClient.API_SERVICE.likeSubEpisode(info.mediaId, info.id, !info.liked).apiData() }.onSuccess {
                update(info.id) { copy(liked = it.liked, likeCount = it.likeCount.toString()) }
                LiveEventBus.get(if (it.liked) "media_sub_episode_like_success" else "media_sub_episode_dislike_success", String::class.java).post(info.id)
            }.onFailure { SadaApplication.application.showToast(it.message) }
        }
    }

    /** Collects the current album (it joins the audio shelf), or takes it back. */
    fun collectOrUnCollectCurrentMedia() {
        val info = currentInfo.value ?: return
        scope.launch {
            // Sends the opposite of the current collected flag; on success the shelf is told to
            // refresh.
            runCatching { RetrofitClient.API_SERVICE.collectAlbum(info.mediaId, !info.collected).apiData() }.onSuccess { collected ->
                update(info.id) { copy(collected = collected) }
                LiveEventBus.get(if (collected) "media_collect_success" else "media_un_collect_success", String::class.java).post(info.mediaId)
                LiveEventBus.get("play_shelf_refresh", Boolean::class.javaObjectType).post(true)
            }.onFailure { SadaApplication.application.showToast(it.message) }
        }
    }

    private fun update(id: String, change: MediaSubEpisodeInfo.() -> MediaSubEpisodeInfo) {
        // Responses for an episode that is no longer current are ignored.
        currentInfo.value?.takeIf { it.id == id }?.let { currentInfo.value = it.change() }
    }
}

/*
 * Drives the audiobook play screen by loading an album's episode list and a start episode, handing
 * them to PlayManager to play or only prepare, and turning load failures into a login redirect, an
 * ad or VIP prompt, or a toast. init fetches the album, picks the start episode (passed id, then
 * the local record, then the server's), fetches its detail and restarts once with the first
 * episode if that fails. Failures from init and from PlayManager's load callback both go through
 * handleException. A reward ad watched to the end calls init again for the episode it unlocked.
 * mediaId and targetName are set during loading and read later by the ad and VIP dialogs.
 */
package com.example.sadas.a_audio_book.viewmodel

import androidx.lifecycle.MutableLiveData
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.a_audio_book.dialog.BuyVipAudioBookDialog
import com.example.sadas.a_audio_book.entity.AdTipsEntity
import com.example.sadas.a_audio_book.play.PlayManager
import com.example.sadas.a_ttadv.dialog.BuyVipLookAdvTipDialog
import com.example.sadas.a_ttadv.request.TTAdManagerHolder
import com.example.sadas.a_ttadv.request.loadRewardAd
import com.example.sadas.api.ApiException
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.AdBaseViewModel
import com.example.sadas.dialog.PrivacyPolicyAgreeDialogFragment
import com.example.sadas.entity.MediaSubEpisodeInfo
import com.example.sadas.ext.canLookAdv
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.showToast
import com.example.sadas.ext.takeVip
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.AdButtonReportData
import com.example.sadas.room.SadaDatabase
import com.example.sadas.room.table.MediaPlayRecordEntity
import com.example.sadas.store.advIsStartSuccess
import com.example.sadas.store.clearLoginStore
import com.example.sadas.store.userId
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.ToastUtils
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.mapper
import com.jeremyliao.liveeventbus.LiveEventBus
import retrofit2.HttpException

class PlayViewModel : AdBaseViewModel() {
    /**
     * Set by init before anything else runs; getAdTips, the reward ad and the VIP dialog all read
     * this field rather than a parameter.
     */
    var mediaId = ""
    val adTipsEntity = MutableLiveData<AdTipsEntity>()
    /**
     * Album name of the start episode, or "0" until loaded or when its detail is null; sent in ad
     * button reports and to the VIP dialog.
     */
    var targetName: String = "0"

    // Episodes the player cannot load (next, autoplay, the chapter list onto a locked one) get the same ad/VIP handling.
    init {
        // Only the episode id is known here, so the episode name and index are reported as "0".
        PlayManager.onLoadError = { e, id -> handleException(e, id, "0", "0") }
    }

    /**
     * If PlayManager already has this album as current, the method only marks loading as done, so
     * isNeedAutoPlay and subEpisodeId are ignored.
     */
    fun init(
        mediaId: String,
        subEpisodeId: String,
        isNeedAutoPlay: Boolean = true
    ) {
        this.mediaId = mediaId
        // These locals are captured by the error callback, which reports whatever they held when
        // the failure happened.
        var episodeName = "0"
        var initPlaySubEpisodeIndex = 0

        // Must stay after the mediaId assignment because getAdTips reads the field.
        getAdTips()
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING

        //当前已在播放同一专辑时直接显示内容
        if (mediaId == PlayManager.currentPlayMediaId) {
            loadContentStatus.value = LoadContentStatus.SUCCESS
            return
        }

        // Starts as the passed id, then becomes the resolved episode and possibly the first one,
        // so the error handler names the episode that actually failed; a failure before resolution
        // reports the passed id, which may be empty.
        var requestSubEpisodeIdWhenError = subEpisodeId
        launch({
            //访问接口获取专辑信息
            val mediaPlayInfoApiData =
                RetrofitClient.API_SERVICE.getAlbumPlayInfo(mediaId)
                    .apiData()
            // Throwing here reaches the error callback, and since it is not an ApiException its
            // message is shown as a toast.
            val albumSubsetIds =
                mediaPlayInfoApiData.albumSubsetIds
                    ?: throw IllegalStateException("专辑下没有剧集")

            //使用id创建播放对象集合
            val mediaSubEpisodeInfoList = albumSubsetIds.map {
                buildDefaultMediaSubEpisodeInfo(it)
            }

            //查询本地最近播放记录
            val recentPlaySubEpisodeId = SadaDatabase.instance.mediaPlayRecordDao()
                .getRecentMediaPlayRecord(mediaId, userId)

            //播放优先级:传入的子集id>本地记录>服务端
            val initPlaySubEpisodeId = when {
                subEpisodeId.isNotEmpty() -> subEpisodeId.also {
                    LogHelper.d(
                        "PlayManager",
                        "使用指定的子集id"
                    )
                }
                recentPlaySubEpisodeId.isNullOrEmpty() -> mediaPlayInfoApiData.albumSubsetId.also {
                    LogHelper.d(
                        "PlayManager",
                        "使用服务端最近播放记录"
                    )
                }
                else -> recentPlaySubEpisodeId.also { LogHelper.d("PlayManager", "使用本地最近一条播放记录") }
            }
            LogHelper.e("$initPlaySubEpisodeId-------initPlaySubEpisodeId打算播放的剧集")

            // An id missing from the list falls back to index 0, so a stale local record plays
            // episode one; only an empty list fails with "播放信息有误".
            initPlaySubEpisodeIndex =
                mediaSubEpisodeInfoList.indexOfFirst { initPlaySubEpisodeId == it.id }
            if (initPlaySubEpisodeIndex < 0) {
                initPlaySubEpisodeIndex = if (mediaSubEpisodeInfoList.isNotEmpty()) 0 else -1
                if (initPlaySubEpisodeIndex < 0)
                    throw IllegalArgumentException("播放信息有误")
            }

            requestSubEpisodeIdWhenError = mediaSubEpisodeInfoList[initPlaySubEpisodeIndex].id

            val initMediaSubEpisodeInfo = run {
                var isCanRetry = false

                RetrofitClient.API_SERVICE.getMediaSubEpisodeDetail(
                    mediaId, requestSubEpisodeIdWhenError
                ).apiDataOrNull {
                    //当前剧集获取失败时改用第一集重试
                    val firstSubEpisodeId = mediaSubEpisodeInfoList.first().id
                    if (requestSubEpisodeIdWhenError != firstSubEpisodeId) {
                        requestSubEpisodeIdWhenError = firstSubEpisodeId
                        isCanRetry = true
                    }
                }?.let {
                    // A missing playTime from the album info is treated as 0.
                    mapper(
                        it,
                        mediaId,
                        mediaPlayInfoApiData.playTime ?: 0L
                    )
                }
                    ?: if (isCanRetry) {
                        // Restarts the whole load with the first episode. This happens at most
                        // once, because the first episode cannot retry itself. The call uses the
                        // default isNeedAutoPlay of true even when the caller asked only to
                        // prepare. return@launch skips this call's own SUCCESS update.
                        init(
                            mediaId,
                            requestSubEpisodeIdWhenError
                        )
                        return@launch
                    } else {
                        null
                    }
            }
            // When even the first episode yields null, the names stay "0" and PlayManager is not
            // set up, yet the status below still becomes SUCCESS.
            targetName = initMediaSubEpisodeInfo?.albumNameCn ?: "0"
            episodeName = initMediaSubEpisodeInfo?.albumSubsetNameCn ?: "0"
            if (initMediaSubEpisodeInfo != null)
                // Autoplay starts the episode; otherwise PlayManager only prepares it with the
                // same list and detail.
                if (isNeedAutoPlay) {
                    PlayManager.setupMediaInfoAndPlaySubEpisode(
                        mediaId,
                        mediaSubEpisodeInfoList,
                        initMediaSubEpisodeInfo
                    )
                } else {
                    PlayManager.setupMediaInfoAndPrepare(
                        mediaId,
                        mediaSubEpisodeInfoList,
                        initMediaSubEpisodeInfo
                    )
                }
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, { errorThrow ->
            loadContentStatus.value = LoadContentStatus.ERROR
            // Receives the captured id, name and index as they stood at the failure.
            handleException(
                errorThrow,
                requestSubEpisodeIdWhenError,
                episodeName,
                initPlaySubEpisodeIndex.toString()
            )
        })
    }

    /**
     * Runs alongside the main load, so the tips can arrive before or after the episode list.
     */
    private fun getAdTips() {
        launch({
            adTipsEntity.value = mapper(RetrofitClient.API_SERVICE.getAdTips(mediaId).apiData())
        })
    }

    private fun handleException(
        it: Throwable, subEpisodeId: String, episodeName: String,
        videoIndex: String,
    ) {
        // The branches are checked in order: an HTTP 401 first, then server ApiException codes,
        // then everything else. A throwable without a message shows nothing.
        when {
            it is HttpException && it.code() == 401 -> {
                handleUnauthorized()
            }

            it is ApiException -> {
                handleApiException(it, subEpisodeId, episodeName, videoIndex)
            }

            else -> {
                it.message?.let {
                    SadaActivityManager.topActivity?.showToast(it)
                }
            }
        }
    }

    /**
     * Pauses playback and closes the play screens before clearing the login, then opens login from
     * whichever activity is now on top.
     */
    private fun handleUnauthorized() {
        PlayManager.pause()
        SadaActivityManager.finishPlayAndAudioDetailsActivity()
        clearLoginStore()
        QuickLoginActivity.startActivity(SadaActivityManager.topActivity)
    }

    private fun handleApiException(
        it: ApiException,
        subEpisodeId: String,
        episodeName: String,
        videoIndex: String,
    ) {
        // canLookAdv is checked first, so a code that also satisfies takeVip gets the ad dialog.
        // The fallback toast uses the application context when no activity is on top.
        when {
            canLookAdv(it.code) -> {
                showAdvTipDialog(subEpisodeId, episodeName, videoIndex)
            }

            takeVip(it.code) -> {
                showBuyVipDialog(subEpisodeId, videoIndex)
            }

            else -> {
                (SadaActivityManager.topActivity ?: SadaApplication.application).showToast(it.message)
            }
        }
    }

    private fun showAdvTipDialog(
        subEpisodeId: String,
        episodeName: String,
        videoIndex: String,
    ) {
        // The first callback gets a button code that handleAdvButtonType acts on. The second
        // reports that code as an eventAdButton with the album name, episode name and index.
        BuyVipLookAdvTipDialog.lookAdv(1, {
            handleAdvButtonType(subEpisodeId, it, videoIndex)
        }, {
            ReportDataHelper.reportEvent(
                "eventAdButton",
                AdButtonReportData("album", targetName, episodeName, videoIndex, it.toString())
            )
        })
    }

    private fun handleAdvButtonType(subEpisodeId: String, it: Int, videoIndex: String) {
        // Code 1 watches an ad and code 2 buys VIP; any other code does nothing.
        when (it) {
            1 -> {
                loadRewardAd(subEpisodeId, videoIndex)
            }

            2 -> {
                showBuyVipDialog(subEpisodeId, videoIndex)
            }
        }
    }

    /**
     * episodes is used only in the unlock success toast. When the adSwitch callback passes false,
     * the free ad uses are gone, and the VIP dialog follows unless isShowBuyVipDialog is false.
     */
    fun loadRewardAd(
        subEpisodeId: String,
        videoIndex: String, isShowBuyVipDialog: Boolean = true, episodes: String = ""
    ) {
        adSwitch(2, 1, true, {
            if (it) {
                // Shows nothing if no activity is on top. The ad loads only after the privacy
                // policy is agreed and the ad SDK has started. Otherwise it shows the privacy
                // dialog, or a toast plus an SDK init, and does not retry by itself.
                SadaActivityManager.topActivity?.also { activity ->
                    if (getSpValue("agree_privacy_policy_key", false)) {
                        if (advIsStartSuccess.value == true) {
                            // These arguments match the imported loadRewardAd extension, not this
                            // method.
                            loadRewardAd(
                                activity, 1,
                                mediaId,
                                subEpisodeId,
                                {
                                    handleAdShow(it)
                                },
                                {
                                    handleAdReward(subEpisodeId, it, episodes)
                                })
                        } else {
                            ToastUtils.showToast(activity, activity.getStringCompat(R.string.be_acquiring_adv_text))
                            TTAdManagerHolder.init(activity)
                        }
                    } else {
                        PrivacyPolicyAgreeDialogFragment.newInstance()
                            .show(activity.supportFragmentManager)
                    }
                }
            } else {
                SadaActivityManager.topActivity?.showToast(R.string.free_times_already_use_finish_text)
                if (isShowBuyVipDialog)
                    showBuyVipDialog(subEpisodeId, videoIndex)
            }
        })
    }

    /**
     * A shown ad pauses the audio; a failed load only shows a toast.
     */
    private fun handleAdShow(isShow: Boolean) {
        if (isShow) PlayManager.pause()
        else SadaActivityManager.topActivity?.showToast(R.string.adv_load_error_text)
    }

    private fun handleAdReward(
        subEpisodeId: String,
        isGet: Boolean,
        episodes: String = ""
    ) {
        // A reward reloads the same episode through init. If PlayManager already holds this album
        // as current, that call hits the early return and reloads nothing.
        if (isGet) {
            if (episodes.isNotEmpty())
                SadaActivityManager.topActivity?.showToast(
                    SadaActivityManager.topActivity.getStringCompat(R.string.unlocked_successfully_free_listen_text).format(
                        episodes
                    )
                )
            init(mediaId, subEpisodeId)
        } else {
            SadaActivityManager.topActivity?.showToast(R.string.not_get_award_text)
        }
    }

    private fun showBuyVipDialog(subEpisodeId: String, videoIndex: String) {
        // The page source "albumPlayPage" and the type "album" are passed along with targetName
        // and the episode index.
        BuyVipAudioBookDialog.newInstance("albumPlayPage", null, subEpisodeId).show(
            mediaId, subEpisodeId, targetName, "album", videoIndex
        )
    }

    /**
     * Uses the mediaId parameter, not the field.
     */
    fun fetchPublishComment(
        mediaId: String,
        content: String,
    ) {
        launch({
            RetrofitClient.API_SERVICE.publishComment(mediaId, content).apiData()
            // Posts only after apiData returns, so listeners hear of a comment only once the
            // request has succeeded.
            LiveEventBus.get("audio_comment_published", String::class.java).post(mediaId)
        })
    }

    companion object {
        /**
         * Builds a list entry in which only the id is real; the other fields hold -1, "unknown",
         * "0", empty or false sentinels.
         */
        fun buildDefaultMediaSubEpisodeInfo(subEpisodeId: String) = MediaSubEpisodeInfo(
            subEpisodeId,
            -1,
            "unknown",
            "0",
            "0",
            emptyList<String>(),
            -1,
            -1,
            false,
            false,
            -1L,
            "unknown",
            "unknown",
            "unknown",
            "unknown",
            "unknown",
            "unknown",
            "",
            false,
            MediaPlayRecordEntity(
                "unknown",
                "unknown",
                "unknown",
                0L,
                0L,
                false
            )
        )
    }
}

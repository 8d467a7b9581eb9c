/*
 * Plays one short-video episode in a fragment, drawing its overlays for title, description, like,
 * share, episode list, unlock and progress bars over a video player view. newInstance packs the
 * VideoInfo and the source page, event and video ids into the arguments. initView builds the
 * screen from them, initListener wires the gestures, player callbacks and buttons, and the
 * lifecycle callbacks start, pause and reset playback. isSpecificShortVideo splits the behaviour:
 * inside ShortVideoDetailActivity the fragment shows unlock and title overlays and can rotate, and
 * elsewhere it acts as a preview that opens the detail page. The player callbacks share flags that
 * decide when to seek to saved progress, hide the poster and report start and end events.
 */
package com.example.sadas.a_short_video.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.SystemClock
import android.text.Layout
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams

import com.airbnb.lottie.LottieAnimationView
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.a_audio_book.play.PlayManager
import com.example.sadas.a_short_video.viewmodel.ShortVideoPlayViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.dialog.ShareDialogFragment
import com.example.sadas.dialog.ShortVideoSubEpisodeIndexListDialogFragment
import com.example.sadas.entity.VideoInfo
import com.example.sadas.ext.isCharge
import com.example.sadas.ext.shareWeb
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.EndPlayReportData
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.PlayPageClickReportData
import com.example.sadas.report_data.entity.StartPlayReportData
import com.example.sadas.store.isLogin
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.MillisecondCalculator
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lzx.starrysky.utils.orDef
import kotlinx.android.synthetic.main.fragment_short_video_play.*

class ShortVideoPlayFragment :
    BaseVmFragment<ShortVideoPlayViewModel>() {

    // Saved progress that onVideoStart seeks to. The poster stays up until a progress update
    // passes this value, so it covers the jump from zero.
    var historyProgress: Long = 0L

    companion object {
        private const val VIDEO_INFO_KEY = "video_info_key"
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_EVENT_ID_KEY = "from_event_id_key"
        private const val FROM_VIDEO_ID_KEY = "from_video_id_key"
        /**
         * getVideoInfo reads the VideoInfo back as a Parcelable. The three ids may be null, and
         * onPause then reports "0" for them.
         */
        fun newInstance(videoInfo: VideoInfo, fromPageId: String?, fromEventId: String?, fromVideoId: String?) =
            ShortVideoPlayFragment().apply {
                arguments = bundleOf(
                    VIDEO_INFO_KEY to videoInfo,
                    FROM_PAGE_ID_KEY to fromPageId,
                    FROM_EVENT_ID_KEY to fromEventId,
                    FROM_VIDEO_ID_KEY to fromVideoId
                )
            }
    }

    override fun layoutRes() = R.layout.fragment_short_video_play
    override fun viewModelClass() = ShortVideoPlayViewModel::class.java

    // Copied from VideoInfo in initView. A zero in either makes updateVideoPlayerSize return
    // without resizing.
    var videoWidth = 0
    var videoHeight = 0
    // Set to true only while the unlock overlay is shown for a charged, unbought episode with an
    // empty url. onResume reads it.
    var isShowUnLock = false
    // Becomes true on the first progress update past historyProgress. After that the poster
    // follows onVideoPosterVisible, and a start no longer seeks to saved progress.
    private var isHidePosterVisible = false
    private var isPaused = false
    // Grows by 100 on each progress update and is sent as the play time in end-play events. Pause
    // and a reappearing poster reset it.
    private var playTime = 0
    // True while the user drags the seek bar, so player progress updates don't overwrite the
    // dragged position.
    private var seeking = false
    // Checked on completion: while its dialog is showing, a preview episode loops instead of
    // opening the detail page.
    var subEpisodeIndexDialogFragment: ShortVideoSubEpisodeIndexListDialogFragment? = null

    // Also called from onPause and from the unlock-reset observer to put the screen back into its
    // pre-play state. Without a VideoInfo it returns right after setting PAGE_ID.
    override fun initView() {
        PAGE_ID = if (isSpecificShortVideo()) "dramaPlayPage" else "videoTabPage"
        val videoInfo = getVideoInfo() ?: return
        videoWidth = videoInfo.width
        videoHeight = videoInfo.height

        tvVideoNameInTitle.text = videoInfo.name
        tvVideoIndexInTitle.text = "${videoInfo.index}/${videoInfo.totalCount}"

        tvVideoName.text = videoInfo.name
        tvVideoDesc.text = videoInfo.desc
        // Posted so the text has a layout. The "more" row shows only when the last laid-out line
        // is ellipsized; a description that fits gives an ellipsis count of 0 and hides the row.
        tvVideoDesc.post {
            val isEllipsized = tvVideoDesc?.let {
                val layout: Layout? = it.layout
                if (layout != null) {
                    layout.getEllipsisCount(layout.lineCount - 1) > 0
                } else false
            } ?: false
            llVideoMoreContainer?.visibility = if (isEllipsized) View.VISIBLE else View.GONE
        }
        ivVideoLikeState.isSelected = videoInfo.liked
        tvVideoLikeCount.text = videoInfo.likeCount.toString()


        // The seek bar max is the duration minus 200. The three display bars copy this max so that
        // one progress value means the same point on all four.
        sbVideoProgress.max = videoInfo.duration - 200
        sbVideoHiddenShowProgress.max = sbVideoProgress.max
        // Only sbVideoProgress takes touches. The other bars are disabled and fed from its
        // onProgressChanged.
        sbVideoHiddenShowProgress.isEnabled = false
        sbVideoObviousShowProgress.max = sbVideoProgress.max
        sbVideoObviousShowProgress.isEnabled = false
        // 拖动时的进度
        sbVideoDragShowProgress.max = sbVideoProgress.max
        sbVideoDragShowProgress.isEnabled = false

        // Posted so the resize runs after clRoot has been laid out.
        clRoot.post {
            changeLandscapePlayContainer()
        }
        videoPlayer.setUp(videoInfo.url, true, videoInfo.name)
        // Resets the overlays to the pre-play look: no pause icon, no thin or drag progress, and
        // visibility set per mode.
        tvVideoDesc.post {
            ivVideoPause?.isVisible = false
            sbVideoHiddenShowProgress?.isInvisible = true
            sbVideoObviousShowProgress?.isInvisible = true
            llVideoDragShowProgressContainer?.isInvisible = true

            // Preview mode never shows the unlock overlay, and it keeps the info and text
            // containers visible.
            if (!isSpecificShortVideo()) {
                llVideoUnlockContainer?.isGone = true
                isShowUnLock = false
                titleVideoInfo?.isGone = true
                llLandscapePlayContainer?.isVisible = videoInfo.isLandscapeVideo
                sbVideoProgress?.isVisible = true
                llVideoInfoContainer?.isVisible = true
                llVideoTextInfoContainer?.isVisible = true
                ivVideoPoster?.loadImage(videoInfo.poster, ImageOptions())
                // Outside the detail page, the landscape button opens it at the current progress.
                llLandscapePlayContainer.singleClick(OpenDetailAtProgressAction(this, videoInfo))
            } else {
                // Locked case: a charged view mode, not bought and no url. The unlock overlay and
                // title show over a blurred poster, and the seek bar is hidden.
                if (videoInfo.viewMode.isCharge && !videoInfo.isBuy && videoInfo.url.isEmpty()) {
                    llVideoUnlockContainer?.isVisible = true
                    isShowUnLock = true
                    titleVideoInfo?.isVisible = true
                    sbVideoProgress?.isInvisible = true
                    llVideoInfoContainer?.isVisible = true
                    ivVideoPoster?.loadImage(videoInfo.poster, ImageOptions().apply { blur = true })
                } else {
                    isShowUnLock = false
                    llVideoUnlockContainer?.isGone = true
                    isShowUnLock = false
                    titleVideoInfo?.isGone = true
                    sbVideoProgress?.isVisible = true
                    llVideoInfoContainer?.isGone = true
                    ivVideoPoster?.loadImage(videoInfo.poster, ImageOptions())
                }
                llLandscapePlayContainer?.isVisible = videoInfo.isLandscapeVideo
                llVideoTextInfoContainer?.isInvisible = true

                // Shown in portrait only; back returns to portrait.
                llLandscapePlayContainer.singleClick(SwitchToLandscapeAction(this))
            }
        }
    }

    // Outside the detail activity only the event is posted. All fragments observing that key then
    // re-run changeLandscapePlayContainer.
    private fun switchToPortrait() {
        if (activity is ShortVideoDetailActivity) {
            (activity as? ShortVideoDetailActivity)?.switchToPortrait()
        }
        LiveEventBus.get("change_land_scape_play_container", Boolean::class.java).post(true)
    }

    // Public so SwitchToLandscapeAction can call it. Like switchToPortrait, it asks the detail
    // activity to rotate and then broadcasts the resize event.
    fun switchToLandscape() {
        if (activity is ShortVideoDetailActivity) {
            (activity as? ShortVideoDetailActivity)?.switchToLandscape()
        }
        LiveEventBus.get("change_land_scape_play_container", Boolean::class.java).post(true)
    }

    // Screen sizes come from the detail activity and are 0 elsewhere, so preview instances skip
    // the resize.
    private fun changeLandscapePlayContainer() {
        val widthTmp = getWidth()
        val heightTmp = getHeight()

        val screenIsPortrait = activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // When the requested orientation isn't portrait the two sizes are swapped; for example,
        // 1080×2340 becomes a 2340×1080 container.
        val width = if (screenIsPortrait) widthTmp else heightTmp//屏幕宽度
        val height = if (screenIsPortrait) heightTmp else widthTmp//屏幕高度

        // The landscape button shows only in portrait and only for a landscape video.
        llLandscapePlayContainer.isVisible =
            activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && (getVideoInfo()?.isLandscapeVideo ?: false)

        updateVideoPlayerSize(videoWidth, videoHeight, width, height)
    }

    override fun initListener() {
        val videoInfo = getVideoInfo() ?: return
        // The detector is null without a context; clRoot's touch listener then does nothing with
        // events.
        val detector = context?.let {
            GestureDetectorCompat(
                it,
                object : GestureDetector.SimpleOnGestureListener() {
                    // Time of the last double tap. A single tap confirmed less than 1000 ms after
                    // it is ignored, so it can't also toggle playback.
                    private var lastTriggerDoubleTapTime = 0L
                    override fun onDoubleTap(e: MotionEvent): Boolean {
                        LogHelper.e("触发双击")
                        lastTriggerDoubleTapTime = SystemClock.elapsedRealtime()
                        // A user who isn't logged in gets the login screen and no animation or
                        // like.
                        if (!isLogin()) {
                            QuickLoginActivity.startActivity(context)
                            return true
                        }
                        // The animation view is pinned to clRoot's top and start, with margins
                        // that centre it on the touch point. For example, at density 3 the size is
                        // 195 px and a touch at rawY 800 gives a topMargin of 800 - 97 = 703.
                        val lottieAnimView = LottieAnimationView(context)
                        lottieAnimView.setAnimation(R.raw.anim_video_like)
                        val iconSize = dpToPx(65f).toInt()
                        clRoot.addView(
                            lottieAnimView,
                            ConstraintLayout.LayoutParams(iconSize, iconSize).apply {
                                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                                topMargin = e.rawY.toInt() - iconSize / 2
                                marginStart = e.rawX.toInt() - iconSize / 2
                            }
                        )
                        lottieAnimView.playAnimation()
                        lottieAnimView.addAnimatorListener(
                            LikeAnimatorListener(this@ShortVideoPlayFragment, lottieAnimView)
                        )
                        // A double tap only ever likes, never unlikes. It reuses the like button's
                        // click so the count, the icon and the request change in one place.
                        if (!videoInfo.liked) {
                            ivVideoLikeState?.performClick()
                        }
                        return true
                    }

                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        val lastTriggerDoubleTapIntervalTime = SystemClock.elapsedRealtime() - lastTriggerDoubleTapTime
                        if (lastTriggerDoubleTapIntervalTime < 1000) return super.onSingleTapUp(e)
                        LogHelper.e("触发单击")
                        // A visible pause icon means playback is paused, so a tap resumes;
                        // otherwise a tap pauses.
                        if (ivVideoPause.isVisible) {
                            videoPlayer.start()
                        } else {
                            videoPlayer.pause()
                        }
                        return super.onSingleTapUp(e)
                    }
                }
            )
        }

        // Always returns true so clRoot keeps receiving the whole gesture sequence the detector
        // needs.
        clRoot.setOnTouchListener { _, event ->
            detector?.onTouchEvent(event)
            true
        }

        videoPlayer.apply {

            // A reappearing poster marks a fresh play-through: the next start counts as a first
            // play, and the play time is cleared.
            setOnVideoPosterVisible {
                LogHelper.e("onVideoPosterVisible: $it")
                if (isHidePosterVisible) ivVideoPoster?.isVisible = it
                if (it) ivVideoPause?.isVisible = false
                if (it) {
                    firstPlay = true
                    playTime = 0
                    isPaused = false
                }
            }

            setOnVideoStart {
                LogHelper.e("onVideoStart")
                LogHelper.e("ivVideoPoster.isVisible: ${ivVideoPoster.isVisible}")
                LogHelper.e("videoInfo.currentPlayProgress2: ${videoInfo.currentPlayProgress}")
                // The seek to saved progress happens at most once per VideoInfo. It needs the
                // poster still up and not yet hidden by progress, and zeroing currentPlayProgress
                // stops later starts from seeking again.
                if (!isHidePosterVisible && videoInfo.currentPlayProgress != 0L && ivVideoPoster.isVisible) {
                    historyProgress = videoInfo.currentPlayProgress
                    videoPlayer?.seekTo(videoInfo.currentPlayProgress)
                    videoInfo.currentPlayProgress = 0
                }

                // Pauses PlayManager before the video's overlays switch to the playing state.
                PlayManager.pause()
                llVideoUnlockContainer.isGone = true
                isShowUnLock = false
                titleVideoInfo.isGone = true
                ivVideoPause.isGone = true
                sbVideoProgress.isVisible = true
                sbVideoHiddenShowProgress.isVisible = true
                sbVideoObviousShowProgress.isInvisible = true
                llVideoDragShowProgressContainer.isInvisible = true
                startOrPauseWidgetProgress(isPause = false)
                if (!isSpecificShortVideo()) {
                    llVideoInfoContainer.isVisible = true
                    llVideoTextInfoContainer.isVisible = true
                } else {
                    llVideoInfoContainer.isGone = true
                    llVideoTextInfoContainer.isInvisible = true
                }

                // Play history is uploaded with the seek bar's progress on start, pause and
                // completion.
                mViewModel.fetchUploadUserShortVideoPlayHistory(
                    episodeId = videoInfo.videoId,
                    subEpisodeId = videoInfo.subEpisodeVideoId,
                    progress = sbVideoProgress.progress
                )

                // firstPlay limits the play count and the start event to once per play-through.
                // onVideoPosterVisible sets it again.
                if (firstPlay) {
                    firstPlay = false
                    mViewModel.addDramaPlayCount(videoInfo.videoId, videoInfo.subEpisodeVideoId)
                    ReportDataHelper.reportEvent(
                        "eventStartPlay",
                        StartPlayReportData(
                            "drama",
                            videoInfo.dramaNameCn,
                            videoInfo.dramaSubsetNameCn,
                            videoInfo.index.toString(),
                            videoInfo.viewMode.isCharge,
                            videoInfo.totalCount.toString()
                        )
                    )
                }
            }

            // Pausing shows the pause icon and the thick progress bar, and in the detail activity
            // also the title and info. It then reports an end event with the completed flag false.
            setOnVideoPause {
                LogHelper.e("onVideoPause")
                llVideoUnlockContainer.isGone = true
                isShowUnLock = false
                ivVideoPause.isVisible = true
                sbVideoProgress.isVisible = true
                sbVideoHiddenShowProgress.isInvisible = true
                sbVideoObviousShowProgress.isVisible = true
                llVideoDragShowProgressContainer.isInvisible = true
                startOrPauseWidgetProgress(isPause = true)
                if (!isSpecificShortVideo()) {
                    titleVideoInfo.isGone = true
                    llVideoInfoContainer.isVisible = true
                    llVideoTextInfoContainer.isVisible = true
                } else {
                    titleVideoInfo.isVisible = true
                    llVideoInfoContainer.isVisible = true
                    llVideoTextInfoContainer.isInvisible = true
                }

                mViewModel.fetchUploadUserShortVideoPlayHistory(
                    episodeId = videoInfo.videoId,
                    subEpisodeId = videoInfo.subEpisodeVideoId,
                    progress = sbVideoProgress.progress
                )

                ReportDataHelper.reportEvent(
                    "eventEndPlay",
                    EndPlayReportData(
                        "drama",
                        videoInfo.dramaNameCn,
                        videoInfo.dramaSubsetNameCn,
                        videoInfo.index.toString(),
                        playTime.toString(),
                        videoInfo.viewMode.isCharge,
                        false,
                        videoInfo.totalCount.toString()
                    )
                )
                playTime = 0
                isPaused = true
            }

            // Each update adds 100 to playTime. For example, with historyProgress at 30000, an
            // update at 29900 keeps the poster and one at 30100 hides it.
            setOnProgressUpdate { progress ->
                if (!seeking) sbVideoProgress?.progress = progress.toInt()

                playTime += 100
                if (progress > historyProgress && !isHidePosterVisible && ivVideoPoster?.isVisible == true) {
                    isHidePosterVisible = true
                    ivVideoPoster?.isGone = true
                }
            }
            // While the video buffers, the detail activity's task widget progress is paused;
            // onVideoStart resumes it.
            setOnVideoBuffering {
                LogHelper.e("onVideoBuffering")
                startOrPauseWidgetProgress(isPause = true)
            }
            // For example, on the first error the tag is null, so the count is 0, which is even:
            // the tag becomes 1 and playback restarts. On the next error the count of 1 is odd and
            // nothing restarts.
            setOnVideoError {
                LogHelper.e("onVideoError")
                startOrPauseWidgetProgress(isPause = true)
                // tag 记录重试次数，偶数次时重新播放
                val currentRetryCount = tag?.toString()?.toIntOrNull() ?: 0
                if (currentRetryCount % 2 == 0) {
                    tag = currentRetryCount + 1
                    videoPlayer.start()
                }
            }
            // In the detail activity the parent list moves to the next episode. In a preview the
            // episode loops while the episode dialog is open, and otherwise it opens the detail
            // page.
            setOnVideoComplete {
                LogHelper.e("onVideoComplete")
                startOrPauseWidgetProgress(isPause = true)
                if (isSpecificShortVideo()) {
                    (parentFragment as? ShortVideoListFragment)?.switchToNextVideo()
                } else {
                    if (subEpisodeIndexDialogFragment?.dialog?.isShowing.orDef()) {
                        videoPlayer.start()
                    } else {
                        // Outside the detail activity, a finished preview opens the detail page on
                        // this episode.
                        ShortVideoDetailActivity.startActivity(
                            context,
                            videoId = videoInfo.videoId,
                            fromSubEpisodeVideoId = videoInfo.subEpisodeVideoId,
                            fromSubEpisodeVideoProgress = sbVideoProgress.progress.toLong(),
                            continuePlayFromSubEpisodeVideo = false,
                            fromPageId = PAGE_ID,
                            fromEventId = null,
                            fromVideoId = videoInfo.subEpisodeVideoId
                        )
                    }
                }

                mViewModel.fetchUploadUserShortVideoPlayHistory(
                    episodeId = videoInfo.videoId,
                    subEpisodeId = videoInfo.subEpisodeVideoId,
                    progress = sbVideoProgress.progress
                )

                // Reports the end event with the completed flag true. playTime isn't cleared here;
                // the next pause or poster show clears it.
                ReportDataHelper.reportEvent(
                    "eventEndPlay",
                    EndPlayReportData(
                        "drama",
                        videoInfo.dramaNameCn,
                        videoInfo.dramaSubsetNameCn,
                        videoInfo.index.toString(),
                        playTime.toString(),
                        videoInfo.viewMode.isCharge,
                        true,
                        videoInfo.totalCount.toString()
                    )
                )
            }

        }

        // In landscape, back returns to portrait; otherwise it finishes the hosting activity.
        ivBack.singleClick {
            if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                switchToPortrait()
            } else {
                (context as? Activity)?.finish()
            }
        }
        // Drops to portrait before showing the unlock dialog. RestoreLandscapeAfterUnlockAction
        // gets the earlier orientation so it can go back to landscape.
        llVideoUnlockContainer.singleClick {
            val isLandscape = activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            if (isLandscape) {
                switchToPortrait()
            }
            (parentFragment as? ShortVideoListFragment)?.showUnlockVideoDialog(
                videoInfo, videoPlayer, RestoreLandscapeAfterUnlockAction(isLandscape, this@ShortVideoPlayFragment)
            )
        }

        // Optimistic toggle: the model, icon and count change before the request. For example,
        // unliked with 10 likes becomes liked with 11. The click is reported even when the login
        // screen opens instead.
        ivVideoLikeState.singleClick {
            context?.let {
                with(videoInfo) {
                    if (!isLogin()) {
                        QuickLoginActivity.startActivity(it)
                    } else {
                        liked = !liked
                        likeCount = if (liked) likeCount + 1 else likeCount - 1
                        ivVideoLikeState.isSelected = liked
                        tvVideoLikeCount.text = likeCount.toString()
                        mViewModel.fetchLikeOrDislikeSubEpisodeVideo(
                            episodeId = videoId,
                            subEpisodeId = subEpisodeVideoId,
                            isLike = liked
                        )
                    }
                }
            }
            reportEventClickData("like", videoInfo)
        }

        // Opens the episode list dialog through ShowSubEpisodeListAction.
        ivVideoChoosePlaylist.singleClick(ShowSubEpisodeListAction(videoInfo, this))

        // ShareToFriendAction and ShareToFriendCircleAction both receive this fragment and its
        // VideoInfo.
        ivVideoShare.singleClick {
            val shareDialogFragment = ShareDialogFragment.newInstance()
            shareDialogFragment.setOnClickShareToFriend(
                ShareToFriendAction(this@ShortVideoPlayFragment, videoInfo)
            )
            shareDialogFragment.setOnClickShareToFriendCircle(
                ShareToFriendCircleAction(this@ShortVideoPlayFragment, videoInfo)
            )
            shareDialogFragment.show(childFragmentManager)
            reportEventClickData("share", videoInfo)
        }

        // Each change mirrors the progress into the three display bars. It also rebuilds the
        // "current / total" text, showing the total in grey.
        sbVideoProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                sbVideoHiddenShowProgress.progress = seekBar.progress
                sbVideoObviousShowProgress.progress = seekBar.progress

                sbVideoDragShowProgress.progress = seekBar.progress

                // The same calculator formats both times, so its millisecond value is set to the
                // max and then overwritten with the progress.
                millisecondCalculator.millisecond = seekBar.max
                val total = "${millisecondCalculator.getHourText()}:${millisecondCalculator.getMinuteText()}:${millisecondCalculator.getSecondText()}"

                millisecondCalculator.millisecond = seekBar.progress
                val current = "${millisecondCalculator.getHourText()}:${millisecondCalculator.getMinuteText()}:${millisecondCalculator.getSecondText()}"
                tvVideoProgress.text = HtmlCompat.fromHtml(
                    "$current<font color='#999999'> / $total<font/>",
                    HtmlCompat.FROM_HTML_MODE_LEGACY,
                    null,
                    null
                )
            }

            // In both modes the title and info are hidden while dragging, and the drag progress
            // container takes their place.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                sbVideoHiddenShowProgress.isInvisible = true
                sbVideoObviousShowProgress.isInvisible = true
                llVideoDragShowProgressContainer.isVisible = true
                if (!isSpecificShortVideo()) {
                    titleVideoInfo.isGone = true
                    llVideoInfoContainer.isGone = true
                    llVideoTextInfoContainer.isInvisible = true
                } else {
                    titleVideoInfo.isGone = true
                    llVideoInfoContainer.isGone = true
                    llVideoTextInfoContainer.isInvisible = true
                }

                seeking = true
            }

            // The overlays are restored from the player's playing state: thin bar while playing,
            // thick bar plus title and info when stopped. The player seeks once, on release.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val canPlaying = videoPlayer.isInPlayingState
                sbVideoHiddenShowProgress.isInvisible = !canPlaying
                sbVideoObviousShowProgress.isInvisible = canPlaying
                llVideoDragShowProgressContainer.isInvisible = true
                if (!isSpecificShortVideo()) {
                    titleVideoInfo.isGone = true
                    llVideoInfoContainer.isVisible = true
                    llVideoTextInfoContainer.isVisible = true
                } else {
                    titleVideoInfo.isVisible = !canPlaying
                    llVideoInfoContainer.isVisible = !canPlaying
                    llVideoTextInfoContainer.isInvisible = true
                }

                seeking = false
                videoPlayer.seekTo(seekBar.progress.toLong())
            }
        })
        // Expands the description to 7 lines. Tapping the description when it is at 7 collapses it
        // to 3 and brings the "more" row back.
        llVideoMoreContainer.singleClick {
            tvVideoDesc.maxLines = 7
            llVideoMoreContainer.isGone = true
        }
        tvVideoDesc.singleClick {
            if (tvVideoDesc.maxLines == 7) {
                tvVideoDesc.maxLines = 3
                llVideoMoreContainer.isVisible = true
            }
        }
        // Bound to this fragment's lifecycle. Every orientation switch posts to this key, and each
        // observer resizes its own player.
        LiveEventBus.get("change_land_scape_play_container", Boolean::class.java).observe(this) {
            changeLandscapePlayContainer()
        }
    }

    // When an unlock resets, a detail-activity instance still showing the lock rebuilds its view.
    // Playback restarts only when the fragment is resumed.
    override fun initObserver() {
        LiveEventBus.get("short_video_unlock_state_reset", Boolean::class.java).observe(this) {
            if (isSpecificShortVideo() && llVideoUnlockContainer.isVisible) {
                initView()
            }
            if (isResumed) videoPlayer.start()
        }
    }

    override fun onResume() {
        // In the detail activity, a first resume before lazy loading with the lock shown clicks
        // unlock, which opens the unlock dialog.
        if (isSpecificShortVideo() && !lazyLoaded && isShowUnLock) llVideoUnlockContainer.performClick()
        super.onResume()
        // Recomputes the player size for the current orientation before playback restarts.
        changeLandscapePlayContainer()
        videoPlayer?.start()
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    // Shared by the seek bar listener for both time texts.
    private val millisecondCalculator = MillisecondCalculator(false)
    // Pausing resets the seek bar to 0 and re-runs initView, so a return shows the initial poster
    // state. It then reports the page visit from the page-in time to now.
    override fun onPause() {
        super.onPause()
        videoPlayer.pause()
        sbVideoProgress.progress = 0
        initView()
        ReportDataHelper.onPageEnd(PAGE_ID)
        ReportDataHelper.reportEvent(
            eventName = "eventPageVisit",
            eventData = PageLeaveReportData(
                pageId = PAGE_ID,
                pageName = "短剧播放页",
                startTime = getPageInTime().toString(),
                endTime = System.currentTimeMillis().toString(),
                fromPageId = arguments?.getString(FROM_PAGE_ID_KEY) ?: "0",
                fromEventId = arguments?.getString(FROM_EVENT_ID_KEY) ?: "0",
                fromVideoId = arguments?.getString(FROM_VIDEO_ID_KEY) ?: "0",
                fromAudioId = "0"
            )
        )
    }

    // Click events carry the click type plus the drama, episode names and index.
    fun reportEventClickData(clickType: String, videoInfo: VideoInfo) {
        ReportDataHelper.reportEvent(
            "eventPlayPageClick",
            PlayPageClickReportData(
                clickType,
                "drama",
                videoInfo.dramaNameCn,
                videoInfo.dramaSubsetNameCn,
                videoInfo.index.toString()
            )
        )
    }

    // Releases the player once the view is gone; the synthetic view references are no longer
    // usable after this.
    override fun onDestroyView() {
        super.onDestroyView()
        videoPlayer.release()
    }

    // True until the first start reports. onVideoPosterVisible sets it again.
    private var firstPlay = true
    // Set in initView from the mode. It is used for page start and end, the page-visit event, and
    // the detail page's fromPageId.
    internal var PAGE_ID = ""
    // Fits the video to the container width, and switches to fitting the height when that would
    // overflow. For example, 720×1280 in 1080×2340 gives 1080×1920. 1280×720 in 2340×1080 first
    // gives a height of 1316, which is more than 1080, so the result is 1920×1080.
    private fun updateVideoPlayerSize(
        videoWidth: Int,
        videoHeight: Int,
        containerWidth: Int,
        containerHeight: Int
    ) {
        if (videoWidth == 0 || videoHeight == 0 || containerWidth == 0 || containerHeight == 0) {
            return
        }
        // 按视频宽高比缩放到容器内
        val fittedVideoWidth = containerWidth
        val fittedVideoHeight = (containerWidth.toFloat() / videoWidth * videoHeight).toInt()
        val resultHeight = if (fittedVideoHeight > containerHeight) {
            containerHeight
        } else {
            fittedVideoHeight
        }
        val resultWidth = if (fittedVideoHeight > containerHeight) {
            (containerHeight.toFloat() / videoHeight * videoWidth.toFloat()).toInt()
        } else {
            fittedVideoWidth
        }

        // The player and the poster get the same size, so the poster lines up with the video
        // frame.
        videoPlayer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
            width = resultWidth
            height = resultHeight
        }
        LogHelper.e("index: ${getVideoInfo()?.index}--------resultWidth: $resultWidth---------resultHeight:$resultHeight")
        ivVideoPoster?.updateLayoutParams<ConstraintLayout.LayoutParams> {
            width = resultWidth
            height = resultHeight
        }
    }

    // API 33 and later use the typed getParcelable overload; older versions cast the untyped
    // result.
    private fun getVideoInfo(): VideoInfo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(VIDEO_INFO_KEY, VideoInfo::class.java)
        } else {
            arguments?.getParcelable(VIDEO_INFO_KEY) as VideoInfo?
        }
    }

    // The mode depends only on whether the context is a ShortVideoDetailActivity.
    fun isSpecificShortVideo(): Boolean {
        return (context as? ShortVideoDetailActivity) != null
    }

    // Does nothing outside the detail activity.
    private fun startOrPauseWidgetProgress(isPause: Boolean) {
        (activity as? ShortVideoDetailActivity)?.pauseOrStartTaskWidgetProgress(isPause)
    }

    // Returns 0 outside the detail activity; with a zero size, changeLandscapePlayContainer's
    // resize does nothing.
    private fun getWidth(): Int {
        return (activity as? ShortVideoDetailActivity)?.screenWidth ?: 0
    }

    private fun getHeight(): Int {
        return (activity as? ShortVideoDetailActivity)?.screenHeight ?: 0
    }

    // The title joins the name with the episode index formatted into a fixed suffix. shareToFriend
    // selects the share target passed to shareWeb.
    fun startShare(shareToFriend: Boolean, videoInfo: VideoInfo) {
        val wxApi = SadaApplication.wxApi
        val episodeText = String.format("%s-قىسىم", videoInfo.index)
        wxApi.shareWeb(
            "${videoInfo.name}  $episodeText",
            videoInfo.desc,
            videoInfo.shareUrl,
            videoInfo.poster,
            shareToFriend
        )
    }
}

/*
 * Runs the full-screen audiobook player: it reads launch extras, asks PlayViewModel to load the
 * media, and once the page loads it binds PlayManager's current episode, progress and play-state
 * LiveData to the header, seek bar and controls. Button clicks mostly go straight to PlayManager,
 * or to dialogs whose callbacks do. LiveEventBus events patch single counters or states when other
 * screens change them. A scroll-driven title crossfade, a sticky tab bar over a
 * description/comment ViewPager, a keyboard spacer, one-time guide overlays, an ad slot and a
 * watch-video tip sit around the player. Analytics go through ReportDataHelper on pause and on
 * most clicks.
 */
package com.example.sadas.a_audio_book.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.a_audio_book.dialog.AudioBookChapterListDialog
import com.example.sadas.a_audio_book.dialog.ChooseTimeOffDialogFragment
import com.example.sadas.a_audio_book.dialog.PlayMoreOperateDialogFragment
import com.example.sadas.a_audio_book.play.PlayManager
import com.example.sadas.a_audio_book.viewmodel.PlayViewModel
import com.example.sadas.a_ttadv.request.TTAdManagerHolder
import com.example.sadas.a_ttadv.request.advQueue
import com.example.sadas.a_ttadv.request.loadNativeAd
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.dialog.CustomTimeOffDialogFragment
import com.example.sadas.dialog.PrivacyPolicyAgreeDialogFragment
import com.example.sadas.dialog.ShareDialogFragment
import com.example.sadas.entity.GuideInfo
import com.example.sadas.entity.MediaSubEpisodeInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.hideSoftInput
import com.example.sadas.ext.isYesterdayOrEarlier
import com.example.sadas.ext.loadImage
import com.example.sadas.ext.needHideSoftInput
import com.example.sadas.ext.screenHeight
import com.example.sadas.ext.screenWidth
import com.example.sadas.ext.shareWeb
import com.example.sadas.ext.singleClick
import com.example.sadas.ext.textSize
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.GuideBarReportData
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.PlayPageClickReportData
import com.example.sadas.store.advIsStartSuccess
import com.example.sadas.store.enableCommentModule
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.store.isLogin
import com.example.sadas.store.isUy
import com.example.sadas.ui.feedback.ProblemFeedbackActivity
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.task.TaskCommonApiHelper
import com.example.sadas.ui.task.view.CustomTaskFloatWidgetView
import com.example.sadas.utils.MillisecondCalculator
import com.example.sadas.utils.ToastUtils
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.DisableScrollViewPager
import com.example.sadas.view.FitImmersionBarLayout
import com.example.sadas.view.SadaEditTextView
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lzx.starrysky.utils.orDef
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

class PlayActivity : BaseVmActivity<PlayViewModel>() {
    /**
     * Set from the launch extra; when true, onDestroy pauses playback.
     */
    private var isBookStart = false
    /**
     * True while the user holds the seek bar thumb, so progress updates from PlayManager do not
     * move the thumb under the finger.
     */
    private var seekBarIsDragging = false
    /**
     * Read from the launch extra in initView and passed to the view model in initData, so initView
     * must run first.
     */
    private var isNeedAutoPlay = true
    /**
     * Launch source code; 0 makes the page open on the comment tab, and -1 is the default when the
     * extra is absent.
     */
    private var fromType = -1
    /**
     * FIFO queue of guide overlays waiting to be shown; guides whose shown-flag is already in
     * preferences are never queued.
     */
    private val waitDisplayGuideList = arrayListOf<GuideInfo>()
    /**
     * Shared by both time labels, so each use must call setMillisecond and read the hour, minute
     * and second texts straight after.
     */
    private val millisecondCalculator = MillisecondCalculator(false)

    companion object {
        private const val MEDIA_ID_KEY = "media_id_key"
        private const val SUB_EPISODE_ID_KEY = "sub_episode_id_key"
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_EVENT_ID_KEY = "from_event_id_key"
        private const val IS_BOOK_START_KEY = "is_book_start_key"
        private const val IS_NEED_AUTO_PLAY_KEY = "is_need_auto_play_key"
        private const val FROM_AUDIO_ID_KEY = "from_audio_id_key"
        private const val FROM_TYPE_KEY = "from_type_key"
        const val PAGE_ID = "albumPlayPage"

        // Closes every open PlayActivity first, so the stack holds at most one player page; that
        // finish runs even when context is null and nothing new is started.
        fun startActivity(
            context: Context?,
            mediaId: String,
            subEpisodeId: String?,
            fromPageId: String?,
            fromEventId: String?,
            fromAudioId: String?,
            isBookStart: Boolean = false,
            isNeedAutoPlay: Boolean = true,
            fromType: Int = -1
        ) {
            SadaActivityManager.finishAllPlayActivity()
            context?.also {
                val intent = Intent(context, PlayActivity::class.java)
                // A mediaId equal to this literal is replaced by the id PlayManager is currently
                // playing, letting callers reopen the player for the current media.
                intent.putExtra(MEDIA_ID_KEY, if (mediaId == "-1008323") PlayManager.getCurrentPlayMediaId() else mediaId)
                intent.putExtra(SUB_EPISODE_ID_KEY, subEpisodeId)
                intent.putExtra(FROM_PAGE_ID_KEY, fromPageId)
                intent.putExtra(FROM_EVENT_ID_KEY, fromEventId)
                intent.putExtra(FROM_AUDIO_ID_KEY, fromAudioId)
                intent.putExtra(IS_BOOK_START_KEY, isBookStart)
                intent.putExtra(IS_NEED_AUTO_PLAY_KEY, isNeedAutoPlay)
                intent.putExtra(FROM_TYPE_KEY, fromType)
                context.startActivity(intent)
            }
        }

        // Same as the other overload, but fills the caller's intent, so any flags or extras it
        // already carries travel with it; setClassName redirects it to this activity.
        fun startActivity(
            context: Context?,
            intent: Intent,
            mediaId: String,
            subEpisodeId: String?,
            fromPageId: String?,
            fromEventId: String?,
            fromAudioId: String?,
            isBookStart: Boolean = false,
            isNeedAutoPlay: Boolean = true,
            fromType: Int = -1
        ) {
            SadaActivityManager.finishAllPlayActivity()
            context?.also {
                intent.setClassName(context, PlayActivity::class.java.name)
                intent.putExtra(MEDIA_ID_KEY, if (mediaId == "-1008323") PlayManager.getCurrentPlayMediaId() else mediaId)
                intent.putExtra(SUB_EPISODE_ID_KEY, subEpisodeId)
                intent.putExtra(FROM_PAGE_ID_KEY, fromPageId)
                intent.putExtra(FROM_EVENT_ID_KEY, fromEventId)
                intent.putExtra(FROM_AUDIO_ID_KEY, fromAudioId)
                intent.putExtra(IS_BOOK_START_KEY, isBookStart)
                intent.putExtra(IS_NEED_AUTO_PLAY_KEY, isNeedAutoPlay)
                intent.putExtra(FROM_TYPE_KEY, fromType)
                context.startActivity(intent)
            }
        }
    }

    override fun layoutRes() = R.layout.activity_play

    override fun viewModelClass() = PlayViewModel::class.java

    override fun initView() {
        // The task widget is tied to this media id and page id; a missing extra falls back to an
        // empty string.
        findViewById<CustomTaskFloatWidgetView>(R.id.ctfwvWidget).setFromId(intent.getStringExtra(MEDIA_ID_KEY) ?: "", PAGE_ID)
            isBookStart = intent.getBooleanExtra(IS_BOOK_START_KEY, false)
            isNeedAutoPlay = intent.getBooleanExtra(IS_NEED_AUTO_PLAY_KEY, true)
        fromType = intent.getIntExtra(FROM_TYPE_KEY, -1)

        changeStatusBarDarkMode(true)
        // The comment input bar exists only when the comment module is enabled; the pager below
        // likewise gets one page without it, two with it.
        findViewById<LinearLayout>(R.id.llCommentInputContainer).visibility = if (enableCommentModule) View.VISIBLE else View.GONE

        findViewById<DisableScrollViewPager>(R.id.vpMediaContent).adapter = BaseFragmentPagerAdapter(
            this.supportFragmentManager,
            if (enableCommentModule) listOf(
                PlayDescFragment.newInstance(intent.getStringExtra(MEDIA_ID_KEY) ?: ""),
                PlayCommentFragment.newInstance(intent.getStringExtra(MEDIA_ID_KEY) ?: "")
            ) else listOf(PlayDescFragment.newInstance(intent.getStringExtra(MEDIA_ID_KEY) ?: "")),
            if (enableCommentModule) listOf(
                getString(R.string.introduction_text),
                getString(R.string.comment_text)
            )
            else listOf(
                getString(R.string.introduction_text)
            )
        )
        // Keeps both pages alive when switching, so the comment fragment is not rebuilt each time.
        findViewById<DisableScrollViewPager>(R.id.vpMediaContent).offscreenPageLimit = 2
        findViewById<SmartTabLayout>(R.id.stlMediaContentTab).setViewPager(findViewById(R.id.vpMediaContent))
        // Applies the selected and unselected tab text sizes once the tab layout has its tabs.
        updateTabUI()
        // Launched with fromType 0, the page opens on the comment tab without animation;
        // firstUpdateCommentSuccess later scrolls to it.
        if (fromType == 0) {
            findViewById<DisableScrollViewPager>(R.id.vpMediaContent).setCurrentItem(1, false)
        }
    }

    override fun initData() {
        // Missing extras are passed as empty strings; pageStateErrorRetryAction reruns this same
        // call.
        mViewModel.init(intent.getStringExtra(MEDIA_ID_KEY) ?: "", intent.getStringExtra(SUB_EPISODE_ID_KEY) ?: "", isNeedAutoPlay)
    }

    /**
     * Loads the native ad only when all three gates pass: the server switch reported by
     * adSwitch(1, 1), the stored privacy agreement, and the ad SDK having started. A false switch
     * does nothing.
     */
    private fun adSwitch() {
        mViewModel.adSwitch(1, 1) {
            if (it) {
                if (getSpValue("agree_privacy_policy_key", false)) {
                    if (advIsStartSuccess.value == true) {
                        // The first callback swaps the loaded ad view into advContainer; the
                        // second clears the container, so a failed load leaves no stale ad.
                        loadNativeAd(
                            this,
                            { adView ->
                                findViewById<FrameLayout>(R.id.advContainer).apply {
                                    removeAllViews()
                                    addView(adView)
                                }
                            },
                            { findViewById<FrameLayout>(R.id.advContainer).removeAllViews() },
                            300
                        )
                    } else {//广告模块还没启动起来
                        ToastUtils.showToast(this, getStringCompat(R.string.be_acquiring_adv_text))
                        // Starts the ad SDK so a later episode change, which calls adSwitch again,
                        // can load an ad.
                        TTAdManagerHolder.init(this)
                    }
                } else {
                    // Without the privacy agreement the consent dialog is shown and no ad is
                    // loaded.
                    PrivacyPolicyAgreeDialogFragment.newInstance().show(this@PlayActivity.supportFragmentManager)
                }
            }
        }
    }

    override fun initListener() {
        // The same listener instance is removed in onDestroy, which is why it is held in a field.
        findViewById<ConstraintLayout>(R.id.clRoot).viewTreeObserver?.addOnGlobalLayoutListener(keyboardListener)

        arrayOf(findViewById<ImageView>(R.id.ivCloseNormal), findViewById<ImageView>(R.id.ivCloseScroll)).forEach { view -> view.singleClick { finish() } }
        findViewById<ImageView>(R.id.ivWechatShare).singleClick {
            // The share icon lives in the scrolled title, so it acts only once that title is
            // reasonably visible: alpha is scrollY / 300, so scrollY above 90 px.
            if (findViewById<FitImmersionBarLayout>(R.id.titleScrollState).alpha > 0.3f) {
                findViewById<LinearLayout>(R.id.llShareContainer).performClick()
            }
        }
        findViewById<LinearLayout>(R.id.llShareContainer).singleClick {
            val shareDialog = ShareDialogFragment.newInstance()
            shareDialog.setOnClickShareToFriend {
                startShare(true)
            }
            shareDialog.setOnClickShareToFriendCircle {
                startShare(false)
            }
            shareDialog.show(this@PlayActivity.supportFragmentManager)
            // Reported when the dialog opens, not when a share target is picked.
            reportEventClickData("share")
        }
        // Crossfades the two title bars over the first 300 px of scroll: at scrollY 150 both
        // alphas are 0.5 and the status bar stays light, because the switch needs more than 0.5;
        // at 180 the percent is 0.6 and dark mode turns on.
        findViewById<ConsecutiveScrollerLayout>(R.id.cslContent).setOnVerticalScrollChangeListener { _, scrollY, _, _ ->
            val offsetPercent = scrollY / 300f
            findViewById<FitImmersionBarLayout>(R.id.titleNormalState).alpha = 1 - offsetPercent
            findViewById<FitImmersionBarLayout>(R.id.titleScrollState).alpha = offsetPercent
            changeStatusBarDarkMode(offsetPercent > 0.5f)
        }
        // The tab container gets a bottom border when oldStickyView is null and turns transparent
        // otherwise.
        findViewById<ConsecutiveScrollerLayout>(R.id.cslContent).setOnStickyChangeListener { oldStickyView, _ ->
            findViewById<FrameLayout>(R.id.flTabContainer).setBackgroundResource(if (oldStickyView == null) R.drawable.shape_border_bottom_bg_color_three else R.drawable.shape_solid_transparent)
        }
        // Posted so that the title height and the seek bar thumbOffset are measured before use.
        findViewById<ConsecutiveScrollerLayout>(R.id.cslContent).post {
            // Sticky views stop under the normal title bar instead of at the top of the screen.
            findViewById<ConsecutiveScrollerLayout>(R.id.cslContent).setStickyOffset(findViewById<FitImmersionBarLayout>(R.id.titleNormalState).height)
            (findViewById<SadaTextView>(R.id.tvCurrentProgressTime).layoutParams as LinearLayout.LayoutParams).also {
                // Indents the time labels by 1.5 times the thumb offset, e.g. thumbOffset 20 gives
                // a 30 px margin, lining them up with the track ends.
                it.marginStart = (findViewById<SeekBar>(R.id.sbPlayProgress).thumbOffset * 1.5f).toInt()
                findViewById<SadaTextView>(R.id.tvCurrentProgressTime).layoutParams = it
            }
            (findViewById<SadaTextView>(R.id.tvMaxProgressTime).layoutParams as LinearLayout.LayoutParams).also {
                it.marginEnd = (findViewById<SeekBar>(R.id.sbPlayProgress).thumbOffset * 1.5f).toInt()
                findViewById<SadaTextView>(R.id.tvMaxProgressTime).layoutParams = it
            }
        }
        findViewById<SeekBar>(R.id.sbPlayProgress).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Moves the buffering animation to follow the thumb, for user drags and programmatic
            // changes alike.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                (findViewById<LottieAnimationView>(R.id.lavAudioBuffering).layoutParams as ConstraintLayout.LayoutParams).also {
                    // Maps progress onto the track width minus three thumb offsets, then shifts by
                    // half an offset: progress 500 of max 1000, width 600, thumbOffset 20 gives
                    // 0.5 × 540 + 10 = 280 px.
                    it.leftMargin = ((progress / seekBar.max.toDouble()) * (seekBar.width - seekBar.thumbOffset * 3)).toInt() + seekBar.thumbOffset / 2
                    findViewById<LottieAnimationView>(R.id.lavAudioBuffering).layoutParams = it
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seekBarIsDragging = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seekBarIsDragging = false
                // The seek happens only on release, so dragging does not flood PlayManager with
                // seeks.
                PlayManager.seekTo(seekBar.progress)
            }
        })
        findViewById<LinearLayout>(R.id.llLikeContainer).singleClick {
            // Guests are sent to login instead; the click is still reported either way.
            if (!isLogin()) {
                QuickLoginActivity.startActivity(this@PlayActivity)
            } else {
                PlayManager.likeOrDislikeCurrentPlayMediaSubEpisode()
            }
            reportEventClickData("like")
        }
        findViewById<LinearLayout>(R.id.llCollectContainer).singleClick {
            if (!isLogin()) {
                QuickLoginActivity.startActivity(this@PlayActivity)
            } else {
                PlayManager.collectOrUnCollectCurrentMedia()
            }
            reportEventClickData("collect")
        }
        findViewById<LinearLayout>(R.id.llChoosePlaylistContainer).singleClick {
            val audioBookChapterListDialog = AudioBookChapterListDialog.newInstance(mViewModel.mediaId)
            // Picking a chapter in the dialog starts that sub-episode directly; the other callback
            // arguments are ignored.
            audioBookChapterListDialog.setOnSubEpisodeClickListener { id, _, _ ->
                PlayManager.startPlay(id)
            }
            audioBookChapterListDialog.show(this@PlayActivity.supportFragmentManager)
            reportEventClickData("select")
        }
        findViewById<ImageView>(R.id.ivPlayPrev).singleClick {
            PlayManager.playPrevious()
        }
        findViewById<ImageView>(R.id.ivPlayNext).singleClick {
            PlayManager.playNext()
        }
        findViewById<ImageView>(R.id.ivPlayPauseOrStart).singleClick {
            // Flips the icon state first and then acts on the new state: becoming unselected calls
            // restorePlay, becoming selected calls pause. The play-state observer later overwrites
            // the state with PlayManager's actual status.
            findViewById<ImageView>(R.id.ivPlayPauseOrStart).isSelected = !findViewById<ImageView>(R.id.ivPlayPauseOrStart).isSelected
            if (!findViewById<ImageView>(R.id.ivPlayPauseOrStart).isSelected) {
                PlayManager.restorePlay()
            } else {
                PlayManager.pause()
            }
        }
        findViewById<ImageView>(R.id.ivMoreOperate).singleClick {
            val moreOperateDialog = PlayMoreOperateDialogFragment.newInstance()
            moreOperateDialog.setOnFeedbackClickListener {
                ProblemFeedbackActivity.startActivity(this)
            }
            moreOperateDialog.show(this@PlayActivity.supportFragmentManager)
            reportEventClickData("more")
        }
        findViewById<ImageView>(R.id.ivTime).singleClick {
            val timeOffDialog = ChooseTimeOffDialogFragment.newInstance()
            timeOffDialog.setOnCustomTimeOffClickListener {
                // The custom picker opens on top of the preset dialog; the true flag sets it apart
                // from the preset choices below, which pass false.
                CustomTimeOffDialogFragment.newInstance().apply {
                    setOnChooseTimeToOff { PlayManager.stopByTimedOff(it, true) }
                }.show(supportFragmentManager)
            }
            timeOffDialog.setOnChooseTimeToOff {
                PlayManager.stopByTimedOff(it, false)
            }
            timeOffDialog.show(this@PlayActivity.supportFragmentManager)
            reportEventClickData("fixed")
        }
        findViewById<SmartTabLayout>(R.id.stlMediaContentTab).setOnTabClickListener {
            findViewById<DisableScrollViewPager>(R.id.vpMediaContent).setCurrentItem(it)
            // Index 1 is the comment page, the only tab click that is reported.
            if (it == 1) {
                reportEventClickData("comment")
            }
        }
        findViewById<DisableScrollViewPager>(R.id.vpMediaContent).addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            // Each page change resizes the pager, because the description page has a fixed height
            // and the comment page asks its fragment.
            override fun onPageSelected(position: Int) {
                updateTabUI()
                updateMediaContentHeight()
            }
        })
        findViewById<SadaEditTextView>(R.id.etCommentInput).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                reportEventClickData("sendComment")
                mViewModel.fetchPublishComment(mViewModel.mediaId, findViewById<SadaEditTextView>(R.id.etCommentInput).text.toString())
                findViewById<SadaEditTextView>(R.id.etCommentInput).hideSoftInput()
                findViewById<SadaEditTextView>(R.id.etCommentInput).clearFocus()
                findViewById<SadaEditTextView>(R.id.etCommentInput).setText("")
            }
            false
        }
        findViewById<SadaEditTextView>(R.id.etCommentInput).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                reportEventClickData("write")
                findViewById<ConsecutiveScrollerLayout>(R.id.cslContent).scrollToChildWithOffset(
                    findViewById<FrameLayout>(R.id.flTabContainer),
                    findViewById<FitImmersionBarLayout>(R.id.titleNormalState).height
                )
                findViewById<DisableScrollViewPager>(R.id.vpMediaContent).setCurrentItem(1, false)
                if (!isLogin()) {
                    findViewById<SadaEditTextView>(R.id.etCommentInput).hideSoftInput()
                    findViewById<SadaEditTextView>(R.id.etCommentInput).clearFocus()
                    QuickLoginActivity.startActivity(this@PlayActivity)
                }
            }
        }
        findViewById<LinearLayout>(R.id.llReadOriginal).singleClick {
            reportEventClickData("read")
            ReadOriginalActivity.startActivity(this@PlayActivity, mViewModel.mediaId)
        }
        // Sets the starting pager height for whichever page is current at this point.
        updateMediaContentHeight()
    }

    override fun initObserver() {
        // The watch-video tip appears only when the server sets showTips, and showWatchNowVideoTip
        // also enforces its own daily limit.
        mViewModel.adTipsEntity.observe(this) {
            if (it.showTips) {
                showWatchNowVideoTip(it.tips)
            }
        }
        LiveEventBus.get("media_play_count_added", Boolean::class.javaObjectType).observe(this) {
            // Reads the count from PlayManager's current episode rather than the event payload; a
            // null episode shows the text "null".
            findViewById<SadaTextView>(R.id.tvPlayCount).text = "${PlayManager.getCurrentPlayMediaSubEpisodeInfo().value?.playCount}"
        }
        // Like and dislike both refresh from PlayManager's current episode, so one observer serves
        // both events.
        arrayOf("media_sub_episode_like_success", "media_sub_episode_dislike_success").forEach { event ->
            LiveEventBus.get(event, String::class.java).observe(this) {
                // orDef turns a missing liked flag into its default instead of null.
                findViewById<ImageView>(R.id.ivLikeState).isSelected = PlayManager.getCurrentPlayMediaSubEpisodeInfo().value?.liked.orDef()
                findViewById<SadaTextView>(R.id.tvLikeCount).text = "${PlayManager.getCurrentPlayMediaSubEpisodeInfo().value?.likeCount}"
            }
        }
        arrayOf("media_collect_success", "media_un_collect_success").forEach { event ->
            LiveEventBus.get(event, String::class.java).observe(this) {
                findViewById<ImageView>(R.id.ivCollectState).isSelected = PlayManager.getCurrentPlayMediaSubEpisodeInfo().value?.collected.orDef()
                findViewById<SadaTextView>(R.id.tvCollectStateText).text = getString(
                    if (
                        PlayManager.getCurrentPlayMediaSubEpisodeInfo().value?.collected.orDef()
                    ) R.string.collect_text else R.string.not_collect_text
                )
            }
        }
        // Selecting another series reloads the view model with the new media id and no
        // sub-episode.
        LiveEventBus.get("select_audio_book_series", String::class.java).observe(this) { mediaId ->
            reportEventClickData("series")
            mViewModel.init(mediaId, "")
        }
        LiveEventBus.get("TASK_LISTEN_STORY_GET_GOLD", Int::class.javaObjectType).observe(this) { id ->
            findViewById<CustomTaskFloatWidgetView>(R.id.ctfwvWidget)?.completeCurListenBookTaskNode(id)
        }
        // Any login change resets the listen-time counter; on login the visible task widget also
        // refetches its current node.
        LiveEventBus.get("user_login_state_changed", Boolean::class.javaObjectType).observe(this) { isLogin ->
            TaskCommonApiHelper.resetListenPlayTime()
            if (isLogin && findViewById<CustomTaskFloatWidgetView>(R.id.ctfwvWidget)?.isVisible == true) {
                findViewById<CustomTaskFloatWidgetView>(R.id.ctfwvWidget)?.getCurNodeInfo()
            }
        }
    }

    /**
     * The base class shows loading and error states over the whole root layout.
     */
    override fun providePageStateContainer(): View = findViewById<ConstraintLayout>(R.id.clRoot)

    /**
     * Runs after the view model reports a loaded page; it starts the requested sub-episode, wires
     * the playback observers, and queues the first-run guides.
     */
    override fun onPageLoadSuccess() {
        intent.getStringExtra(SUB_EPISODE_ID_KEY)?.also {
            // An empty sub-episode id skips the explicit start, leaving playback as the view model
            // set it up.
            if (it.isNotEmpty()) {
                PlayManager.startPlay(it)
            }
        }
        PlayManager.getCurrentPlayMediaSubEpisodeInfo().observe(this) { info ->
            setupMediaSubEpisodeUI(info)
            // Prev and next turn off on the first and last sub-episode, so the buttons cannot run
            // past the list ends.
            findViewById<ImageView>(R.id.ivPlayPrev).isEnabled = !PlayManager.isFirstSubEpisodeMedia(info.id)
            findViewById<ImageView>(R.id.ivPlayNext).isEnabled = !PlayManager.isLastSubEpisodeMedia(info.id)
        }
        PlayManager.getPlayProgress().observe(this) { progress ->
            if (!seekBarIsDragging) {
                findViewById<SeekBar>(R.id.sbPlayProgress).progress = progress.toInt()
                (findViewById<LottieAnimationView>(R.id.lavAudioBuffering).layoutParams as ConstraintLayout.LayoutParams).also {
                    it.leftMargin = ((progress / findViewById<SeekBar>(R.id.sbPlayProgress).max.toDouble()) * (findViewById<SeekBar>(R.id.sbPlayProgress).width - findViewById<SeekBar>(R.id.sbPlayProgress).thumbOffset * 3)).toInt() + findViewById<SeekBar>(R.id.sbPlayProgress).thumbOffset / 2
                    findViewById<LottieAnimationView>(R.id.lavAudioBuffering).layoutParams = it
                }
            }
            findViewById<SadaTextView>(R.id.tvCurrentProgressTime).text = millisecondCalculator.run {
                setMillisecond(progress)
                "$hourText:$minuteText:$secondText"
            }
        }
        PlayManager.getPlayState().observe(this) { status ->
            when (status) {
                // States 1, 3, 4 and 5 share one look, selected icon with the buffering animation
                // hidden; 2 shows the animation; 0 clears the selection and passes false to the
                // task widget. Other values change nothing.
                1, 3, 4, 5 -> {
                    findViewById<ImageView>(R.id.ivPlayPauseOrStart).isSelected = true
                    findViewById<LottieAnimationView>(R.id.lavAudioBuffering).isVisible = false
                    findViewById<CustomTaskFloatWidgetView>(R.id.ctfwvWidget).pauseOrRestartProgress(true)
                }
                2 -> {
                    findViewById<ImageView>(R.id.ivPlayPauseOrStart).isSelected = true
                    findViewById<LottieAnimationView>(R.id.lavAudioBuffering).isVisible = true
                    findViewById<CustomTaskFloatWidgetView>(R.id.ctfwvWidget).pauseOrRestartProgress(true)
                }
                0 -> {
                    findViewById<ImageView>(R.id.ivPlayPauseOrStart).isSelected = false
                    findViewById<LottieAnimationView>(R.id.lavAudioBuffering).isVisible = false
                    findViewById<CustomTaskFloatWidgetView>(R.id.ctfwvWidget).pauseOrRestartProgress(false)
                }
            }
        }

        changeStatusBarDarkMode(false)

        // Captures the timer icon's on-screen center so the timer guide can be drawn over it.
        val rect = Rect()
        findViewById<ImageView>(R.id.ivTime).getGlobalVisibleRect(rect)
        addGuideInfo(GuideInfo(2, rect.centerX(), rect.centerY()))
        if (enableCommentModule) {
            // The comment guide has no anchor view, hence -1 coordinates.
            addGuideInfo(GuideInfo(3, -1, -1))
        }

        // When this page shows the media already playing and the icon is selected, the simulated
        // click flips it to unselected, which calls restorePlay.
        if (mViewModel.mediaId == PlayManager.getCurrentPlayMediaId() && findViewById<ImageView>(R.id.ivPlayPauseOrStart).isSelected) {
            findViewById<ImageView>(R.id.ivPlayPauseOrStart).performClick()
        }
    }

    override fun pageStateErrorRetryAction() {
        // Retrying reloads with the same launch extras.
        initData()
    }

    /**
     * Last applied keyboard height; -1 means none applied yet, so the first layout pass always
     * sets the spacer.
     */
    private var prevViewPlaceHolderHeight = -1
    private val keyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
        keyboardListener()
    }
    /**
     * Estimates the keyboard height as root height minus the visible frame bottom, e.g. root 2000
     * and bottom 1200 give an 800 px spacer under the input. The same height as last time returns
     * early, because this runs on every global layout.
     */
    private fun keyboardListener() {
        kotlin.runCatching {
            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val keyboardHeight = findViewById<ConstraintLayout>(R.id.clRoot).height - rect.bottom
            if (prevViewPlaceHolderHeight == keyboardHeight) {
                return
            }
            prevViewPlaceHolderHeight = keyboardHeight
            if (keyboardHeight > 0) {
                findViewById<View>(R.id.viewKeyboardSpace).also {
                    it.layoutParams = it.layoutParams.also { params ->
                        params.height = keyboardHeight
                    }
                }
                findViewById<View>(R.id.viewKeyboardSpace).isVisible = true
            } else {
                findViewById<View>(R.id.viewKeyboardSpace).isVisible = false
            }
        }.onFailure {
            // Errors are only printed, so a layout pass that fails leaves the spacer as it was.
            it.printStackTrace()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Gives the input a chance to drop the keyboard on touches outside it, before normal
        // dispatch.
        findViewById<SadaEditTextView>(R.id.etCommentInput).needHideSoftInput(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // Missing source extras are reported as "0"; the leave time is the current wall clock,
        // paired with the base class's page-in time.
        ReportDataHelper.reportEvent("eventPageVisit", PageLeaveReportData("albumPlayPage", "有声书播放页", getPageInTime().toString(),
            System.currentTimeMillis().toString(), intent.getStringExtra(FROM_PAGE_ID_KEY) ?: "0", intent.getStringExtra(FROM_EVENT_ID_KEY) ?: "0", "0", intent.getStringExtra(FROM_AUDIO_ID_KEY) ?: "0"))
    }

    private fun reportEventClickData(eventId: String) {
        // Clicks made before any episode info exists are silently not reported.
        val episodeInfo = PlayManager.getCurrentPlayMediaSubEpisodeInfo().value ?: return
        ReportDataHelper.reportEvent("eventPlayPageClick", PlayPageClickReportData(eventId, "album", episodeInfo.albumNameCn, episodeInfo.albumSubsetNameCn, episodeInfo.index.toString()))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only players opened with isBookStart pause on close; otherwise playback goes on after
        // the page is gone.
        if (isBookStart) {
            PlayManager.pause()
        }
        findViewById<ConstraintLayout>(R.id.clRoot)?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
        // Tears down the shared ad queue when one exists.
        advQueue?.destroy()
    }

    private fun setupMediaSubEpisodeUI(mediaSubEpisodeInfo: MediaSubEpisodeInfo) {
        // The read-original entry shows only when the episode has text content.
        findViewById<LinearLayout>(R.id.llReadOriginal).isVisible = mediaSubEpisodeInfo.content.isNotEmpty()

        // advContainer's tag remembers the episode id the ad was last requested for, so repeated
        // emissions for the same episode do not reload the ad.
        if (enableShortVideoModule && (findViewById<FrameLayout>(R.id.advContainer).tag == null || findViewById<FrameLayout>(R.id.advContainer).tag != mediaSubEpisodeInfo.id)) {
            findViewById<FrameLayout>(R.id.advContainer).tag = mediaSubEpisodeInfo.id
            adSwitch()
        }

        findViewById<BannerViewPager<String>>(R.id.bvpMediaBanner).setAdapter(object : BaseBannerAdapter<String>() {
            override fun getLayoutId(viewType: Int) = R.layout.item_media_banner

            override fun onBind(holder: BaseViewHolder<String>, data: String, position: Int, pageSize: Int) {
                holder.findViewById<ImageView>(R.id.ivMediaBanner).loadImage(data)
            }
        }).create(mediaSubEpisodeInfo.imageUrlList)
        findViewById<SadaTextView>(R.id.tvSubEpisodeIndex).text = String.format(getString(R.string.sub_episode_index_text), mediaSubEpisodeInfo.index)
        findViewById<SadaTextView>(R.id.tvSubEpisodeName).text = mediaSubEpisodeInfo.name
        findViewById<SadaTextView>(R.id.tvPlayCount).text = "${mediaSubEpisodeInfo.playCount}"
        findViewById<ImageView>(R.id.ivLikeState).isSelected = mediaSubEpisodeInfo.liked
        findViewById<SadaTextView>(R.id.tvLikeCount).text = "${mediaSubEpisodeInfo.likeCount}"
        findViewById<ImageView>(R.id.ivCollectState).isSelected = mediaSubEpisodeInfo.collected
        findViewById<SadaTextView>(R.id.tvCollectStateText).text = getString(if (mediaSubEpisodeInfo.collected) R.string.collect_text else R.string.not_collect_text)
        // The seek bar max is the duration, so progress values from PlayManager must use the same
        // unit; both go through setMillisecond.
        findViewById<SeekBar>(R.id.sbPlayProgress).max = mediaSubEpisodeInfo.duration.toInt()
        findViewById<SadaTextView>(R.id.tvMaxProgressTime).text = millisecondCalculator.run {
            setMillisecond(mediaSubEpisodeInfo.duration)
            "$hourText:$minuteText:$secondText"
        }
    }

    /**
     * Queues the guide only if its shown-flag is unset. If an overlay is already up the guide
     * waits for a click; otherwise the next one is shown at once, and with an empty queue that
     * only hides the container.
     */
    private fun addGuideInfo(guideInfo: GuideInfo) {
        if (!getSpValue("guide_display_prefix_key_${guideInfo.guideId}", false)) {
            waitDisplayGuideList.add(guideInfo)
        }
        if (findViewById<ConstraintLayout>(R.id.clGuideContainer).isVisible) {
            return
        }
        displayNextGuide()
    }

    private fun displayNextGuide() {
        // Takes the queue head; an empty queue hides the overlay container and ends the chain.
        val nextGuideInfo = waitDisplayGuideList.removeFirstOrNull()
        findViewById<ConstraintLayout>(R.id.clGuideContainer).visibility = if (nextGuideInfo == null) View.GONE else View.VISIBLE
        if (nextGuideInfo == null) {
            return
        }
        findViewById<ConstraintLayout>(R.id.clTimeGuide).isVisible = nextGuideInfo.guideId == 2
        findViewById<ConstraintLayout>(R.id.clCommentGuide).isVisible = nextGuideInfo.guideId == 3
        // The flag is written on display, not on dismissal, so each guide shows at most once per
        // install.
        putSpValue("guide_display_prefix_key_${nextGuideInfo.guideId}", true)
        if (nextGuideInfo.guideId == 2) {
            (findViewById<ImageView>(R.id.ivTimeGuideView).layoutParams as ConstraintLayout.LayoutParams).also {
                // Places the timer guide image 20 dp up and left of the timer icon center captured
                // in onPageLoadSuccess.
                it.topMargin = nextGuideInfo.guideViewY - 20f.dpToPx().toInt()
                it.leftMargin = nextGuideInfo.guideViewX - 20f.dpToPx().toInt()
                findViewById<ImageView>(R.id.ivTimeGuideView).layoutParams = it
            }
            // Tapping a guide advances to the next queued one or, when none is left, hides the
            // container.
            findViewById<ConstraintLayout>(R.id.clTimeGuide).singleClick {
                displayNextGuide()
            }
        } else if (nextGuideInfo.guideId == 3) {
            findViewById<ConstraintLayout>(R.id.clCommentGuide).singleClick {
                displayNextGuide()
            }
        }
    }

    /**
     * Indices 0 and 1 cover both possible tabs; with one tab getTabAt(1) returns null and is
     * skipped. The selected tab gets 16sp, the other 13sp.
     */
    private fun updateTabUI() {
        (0 until 2).forEach {
            findViewById<SmartTabLayout>(R.id.stlMediaContentTab).getTabAt(it)?.findViewById<TextView>(R.id.tvTab)?.also { textView ->
                textView.textSize = if (textView.isSelected) 16f else 13f
            }
        }
    }

    /**
     * The description page is fixed at 236 dp. The comment page asks PlayCommentFragment for its
     * height given the title and tab heights, and falls back to the screen height when the
     * fragment, cast or result is missing.
     */
    fun updateMediaContentHeight() {
        val targetHeight = if (findViewById<DisableScrollViewPager>(R.id.vpMediaContent).currentItem == 0) {
            236f.dpToPx().toInt()
        } else {
            ((findViewById<DisableScrollViewPager>(R.id.vpMediaContent).adapter as? BaseFragmentPagerAdapter)?.getItem(1) as? PlayCommentFragment)
                ?.getContentHeight(findViewById<FitImmersionBarLayout>(R.id.titleScrollState).height + findViewById<FrameLayout>(R.id.flTabContainer).height) ?: screenHeight
        }
        findViewById<DisableScrollViewPager>(R.id.vpMediaContent).apply {
            // The pager lives inside ConsecutiveScrollerLayout, so its layout params must be that
            // type for this cast to hold.
            layoutParams = (layoutParams as ConsecutiveScrollerLayout.LayoutParams).also {
                it.height = targetHeight
            }
        }
    }

    internal fun startShare(isShareFriend: Boolean) {
        // Does nothing when no episode info exists yet; the thumbnail is the first banner image,
        // or an empty string when there is none.
        PlayManager.getCurrentPlayMediaSubEpisodeInfo().value?.also {
            SadaApplication.wxApi.shareWeb("${it.name}  ${String.format("%s-قىسىم", it.index)}", it.mediaDesc, it.shareUrl, it.imageUrlList.firstOrNull() ?: "", isShareFriend)
        }
    }

    /**
     * Pairs with the fromType check in initView: after the first comment load it smooth-scrolls so
     * the tab bar sits under the title, showing the comments.
     */
    fun firstUpdateCommentSuccess() {
        if (fromType == 0) {
            findViewById<DisableScrollViewPager>(R.id.vpMediaContent).setCurrentItem(1, false)
            findViewById<ConsecutiveScrollerLayout>(R.id.cslContent).smoothScrollToChildWithOffset(findViewById<FrameLayout>(R.id.flTabContainer), findViewById<FitImmersionBarLayout>(R.id.titleNormalState).height)
        }
    }

    private fun showWatchNowVideoTip(tips: String) {
        // The stored value is the time the tip was last closed, read with 0L as its default; the
        // tip shows only when isYesterdayOrEarlier accepts it.
        if (!getSpValue("play_activity_show_watch_video_get_vip_tip_time", 0L).isYesterdayOrEarlier()) {
            return
        }
        findViewById<SadaTextView>(R.id.tvTipDialogContent).text = tips
        findViewById<SadaTextView>(R.id.tvTipDialogContent).textSize(11f, 13f)
        (findViewById<ImageView>(R.id.ivTipDialogBtn).layoutParams as FrameLayout.LayoutParams).also {
            findViewById<ImageView>(R.id.ivTipDialogBtn).setImageResource(R.drawable.ic_watch_now)
            // The isUy branch uses a 110 × 38.5 dp button, the other branch 80 × 45 dp.
            if (isUy()) {
                it.width = 110f.dpToPx().toInt()
                it.height = 38.5f.dpToPx().toInt()
            } else {
                it.width = 80f.dpToPx().toInt()
                it.height = 45f.dpToPx().toInt()
            }
            findViewById<ImageView>(R.id.ivTipDialogBtn).layoutParams = it
        }
        (findViewById<FrameLayout>(R.id.flTipDialogContainer).layoutParams as ConsecutiveScrollerLayout.LayoutParams).also {
            // Keeps a 335:49 ratio across the screen width minus 20 dp: at width 1080 and 3×
            // density, (1080 − 60) × 49 / 335 ≈ 149 px. An unknown width falls back to 49 dp.
            it.height = (if (screenWidth > 0) {
                (screenWidth - 20f.dpToPx()) * 49 / 335
            } else 49f.dpToPx()).toInt()
            findViewById<FrameLayout>(R.id.flTipDialogContainer).layoutParams = it
        }
        findViewById<FrameLayout>(R.id.flTipDialogContainer).isVisible = true
        findViewById<Space>(R.id.spaceWatchVideoGetVipTip).isVisible = true
        findViewById<FrameLayout>(R.id.flTipDialogContainer).singleClick {
            report("1")
            // Reports the tap even when adTipsEntity is empty, then loads a reward ad only when
            // tip data exists.
            val adTipsBean = mViewModel.adTipsEntity.value ?: return@singleClick
            mViewModel.loadRewardAd(adTipsBean.subsetId, "1", false, adTipsBean.episodes)
        }
        findViewById<ImageView>(R.id.ivCloseDialogTip).singleClick {
            report("0")
            findViewById<FrameLayout>(R.id.flTipDialogContainer).isVisible = false
            findViewById<Space>(R.id.spaceWatchVideoGetVipTip).isVisible = false
            // Saving the close time hides the tip until isYesterdayOrEarlier accepts that time.
            putSpValue("play_activity_show_watch_video_get_vip_tip_time", System.currentTimeMillis())
        }
    }

    /**
     * Called with "1" for a tap on the tip and "0" for closing it.
     */
    fun report(buttonType: String) {
        ReportDataHelper.reportEvent("eventGuideBar", GuideBarReportData("激励视频横幅", buttonType))
    }

}

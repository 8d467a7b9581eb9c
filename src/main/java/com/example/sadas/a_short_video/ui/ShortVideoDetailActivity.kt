/*
 * Hosts a full-screen short-video player page: companion launchers pack the video id, sub-episode
 * resume data and source-tracking ids into Intent extras, and initView reads them back. initView
 * hands the extras to a ShortVideoListFragment, sets up the task float widget, caches the screen
 * size and hides the status bar. A login bus event later refreshes that widget. Code elsewhere can
 * call the public methods to change orientation or pause the widget's progress.
 */
package com.example.sadas.a_short_video.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import androidx.lifecycle.Observer
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.getScreenHeight
import com.example.sadas.ext.getScreenWidth
import com.example.sadas.ui.task.view.CustomTaskFloatWidgetView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus

class ShortVideoDetailActivity : BaseVmActivity<BaseViewModel>() {

    /**
     * Filled from the screen-size extensions in initView, so they stay 0 until then.
     */
    var screenWidth = 0
    var screenHeight = 0

    companion object {
        private const val VIDEO_ID_KEY = "video_id_key"
        private const val FROM_SUB_EPISODE_VIDEO_ID_KEY = "from_sub_episode_video_id_key"
        private const val FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY =
            "from_sub_episode_video_progress_key"
        private const val CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY =
            "continue_play_from_sub_episode_video_key"
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_EVENT_ID_KEY = "from_event_id_key"
        private const val FROM_VIDEO_ID_KEY = "from_video_id_key"

        /**
         * Passed to the task widget as its page id, alongside the video id.
         */
        const val PAGE_ID = "dramaPlayPage"

        //region 启动方式
        fun startActivity(
            context: Context?,
            videoId: String,
            fromSubEpisodeVideoId: String? = null,
            fromSubEpisodeVideoProgress: Long? = null,
            continuePlayFromSubEpisodeVideo: Boolean? = null,
            fromPageId: String? = null,
            fromEventId: String? = null,
            fromVideoId: String? = null
        ) {
            // A null context makes the call a silent no-op. Nullable arguments are still written,
            // so an omitted value is stored as a null extra.
            context?.let {
                val intent = Intent(context, ShortVideoDetailActivity::class.java)
                intent.putExtra(VIDEO_ID_KEY, videoId)
                intent.putExtra(FROM_SUB_EPISODE_VIDEO_ID_KEY, fromSubEpisodeVideoId)
                intent.putExtra(FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY, fromSubEpisodeVideoProgress)
                intent.putExtra(
                    CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY,
                    continuePlayFromSubEpisodeVideo
                )
                intent.putExtra(FROM_PAGE_ID_KEY, fromPageId)
                intent.putExtra(FROM_EVENT_ID_KEY, fromEventId)
                intent.putExtra(FROM_VIDEO_ID_KEY, fromVideoId)
                it.startActivity(intent)
            }
        }

        /**
         * Same as the first launcher, but reuses an Intent the caller built, so its existing flags
         * and extras are kept. setClassName redirects it to this activity, and matching keys are
         * overwritten.
         */
        fun startActivity(
            context: Context?,
            intent: Intent,
            videoId: String,
            fromSubEpisodeVideoId: String? = null,
            fromSubEpisodeVideoProgress: Long? = null,
            continuePlayFromSubEpisodeVideo: Boolean? = null,
            fromPageId: String? = null,
            fromEventId: String? = null,
            fromVideoId: String? = null
        ) {
            context?.let {
                intent.setClassName(context, ShortVideoDetailActivity::class.java.name)
                intent.putExtra(VIDEO_ID_KEY, videoId)
                intent.putExtra(FROM_SUB_EPISODE_VIDEO_ID_KEY, fromSubEpisodeVideoId)
                intent.putExtra(FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY, fromSubEpisodeVideoProgress)
                intent.putExtra(
                    CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY,
                    continuePlayFromSubEpisodeVideo
                )
                intent.putExtra(FROM_PAGE_ID_KEY, fromPageId)
                intent.putExtra(FROM_EVENT_ID_KEY, fromEventId)
                intent.putExtra(FROM_VIDEO_ID_KEY, fromVideoId)
                it.startActivity(intent)
            }
        }

        //endregion

    }

    override fun layoutRes(): Int = R.layout.activity_short_video_detail

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initView() {
        // A missing video id gives the widget an empty string rather than null.
        findViewById<CustomTaskFloatWidgetView>(R.id.ctfwvWidget).setFromId(
            intent.getStringExtra(VIDEO_ID_KEY) ?: "",
            PAGE_ID
        )

        screenWidth = this.getScreenWidth()
        screenHeight = this.getScreenHeight()
        // Light status-bar font, light navigation icons on a black navigation bar, and a hidden
        // status bar give the player an immersive dark frame.
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .navigationBarColor("#000000")
            .navigationBarDarkIcon(false)
            .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
            .init()
        // The fragment gets the source ids first, then the video id and resume data, so the order
        // differs from startActivity. A missing progress reads as 0L and a missing continue flag
        // as false. The synchronous commit means the fragment exists when initView returns, and it
        // does not throw if state was already saved.
        supportFragmentManager.beginTransaction().add(
            R.id.flContent,
            ShortVideoListFragment.newInstance(
                intent.getStringExtra(FROM_PAGE_ID_KEY),
                intent.getStringExtra(FROM_EVENT_ID_KEY),
                intent.getStringExtra(FROM_VIDEO_ID_KEY),
                intent.getStringExtra(VIDEO_ID_KEY),
                intent.getStringExtra(FROM_SUB_EPISODE_VIDEO_ID_KEY),
                intent.getLongExtra(FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY, 0L),
                intent.getBooleanExtra(CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY, false)
            )
        ).commitNowAllowingStateLoss()
    }

    override fun initObserver() {
        // After login, refresh the task widget's node info if it is shown
        LiveEventBus.get("user_login_state_changed", Boolean::class.javaObjectType)
            .observe(this, Observer {
                // Only a true value, meaning a login, triggers a refresh; logout events are
                // ignored. The observer is tied to this activity's lifecycle.
                if (it) {
                    val taskView = findViewById<CustomTaskFloatWidgetView?>(R.id.ctfwvWidget)
                    // The nullable lookup plus the visibility check skip the refresh when the
                    // widget is absent or hidden.
                    if (taskView != null && taskView.visibility == View.VISIBLE) {
                        taskView.getCurNodeInfo()
                    }
                }
            })
    }

    fun switchToLandscape() {
        // Skips the assignment when the activity already requests landscape, so repeated calls
        // leave the requested orientation unchanged.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    fun switchToPortrait() {
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Passes the flag straight to the widget; true pauses its progress and false restarts it.
     */
    fun pauseOrStartTaskWidgetProgress(isPause: Boolean) {
        findViewById<CustomTaskFloatWidgetView>(R.id.ctfwvWidget).pauseOrRestartProgress(isPause)
    }
}

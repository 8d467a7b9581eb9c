/*
 * A reading-time bar for the current node of task type 6, counting seconds locally and syncing
 * with the server each minute. getCurNodeTaskInfo fetches the node, sets the tip text and
 * visibility, then calls initBarByNodeInfo, which sets the bar and starts a one-second tick on a
 * single-thread scheduled executor. Each tick posts to the main thread to advance the counters.
 * After 60 ticks it reports the minute and fetches the node again with an animation, restarting
 * the tick. Window focus, lock status, attach and detach start or stop the tick, and a click opens
 * the login or welfare screen depending on login state at click time.
 */
package com.example.sadas.ui.task.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.constraintlayout.widget.ConstraintLayout

import com.example.sadas.R
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.store.isLogin
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.task.TaskCommonApiHelper
import com.example.sadas.ui.task.TaskWelfareActivity
import com.example.sadas.utils.LogHelper
import kotlinx.android.synthetic.main.view_task_book_get_points.view.*

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 页面顶部阅读任务条
 */

class TaskReadProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * 当前控件所在页面是否允许显示
     */
    private var curPageCanShow = false

    /**
     * 当前任务是否完成
     */
    private var taskIsComplete = false

    /**
     * 当前用户是否已经登录
     */
    private var mIsLogin = false

    /**
     * 已阅读的时长
     */
    internal var curReadTotal = 0

    /**
     * 当前一分钟内播放的时长
     */
    private var curReportMinute = 0

    /**
     * 上报线程池
     */
    private var mExecutorService: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    /**
     * 上报任务
     */
    private var mScheduleFuture: ScheduledFuture<*>? = null

    /**
     * 在屏幕完全锁屏的情况下，标记是否由于锁屏暂停的累计
     */
    private var isUnLockPause = false


    init {
        inflate(context, R.layout.view_task_book_get_points, this)
        singleClick {
            if (!isLogin()) {
                QuickLoginActivity.startActivity(context)
            } else
                TaskWelfareActivity.startActivity(context, true, "novelPlayPage", null, null, null)
        }
    }


    /**
     * All three arguments are resource ids; the bar color is resolved once and passed as both
     * colors of the bar.
     */
    fun changeUIByTheme(icon: Int, textColor: Int, barColor: Int) {
        ivMark.setImageResource(icon)
        tvTip.setTextColor(context.getColorCompat(textColor))
        val colorCompat = context.getColorCompat(barColor)
        rrpbProgress.setBarColor(colorCompat, colorCompat)
    }


    /**
     * 刷新当前累计阅读时长
     */
    private fun setProgress(progress: Int) {
        rrpbProgress.progress = progress
    }

    /**
     * 控件失去焦点的时候，暂停累计阅读时长
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        // On gaining focus, login state is re-read and, unless the last fetch found the task
        // complete, the node is fetched again, which restarts counting through initBarByNodeInfo.
        // Losing focus only cancels the tick.
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            mIsLogin = isLogin()
            if (!taskIsComplete) {
                if (!mIsLogin) {//没有登录时提示登录并且进度条置为0
                    rrpbProgress.progress = 0
                    tvTip.text = context.getStringCompat(R.string.login_get_points)
                }
                getCurNodeTaskInfo()
            }

        } else
            stopToAccumulateListenPlayTime()
    }


    /**
     * 刷新条的进度
     */
    fun initBarByNodeInfo(curTotal: Int, curReadTime: Int) {
        // Server values are in minutes and the bar counts seconds. With curTotal 10 and
        // curReadTime 3, the max is 600 and the server value is 180; a local count of 200 is kept,
        // so the bar never moves back below what was counted here.
        rrpbProgress.maxValue = curTotal * 60
        val serverReadSeconds = curReadTime * 60
        curReadTotal = if (serverReadSeconds < curReadTotal) curReadTotal else serverReadSeconds
        rrpbProgress.progress = curReadTotal
        // Counting only starts for a logged-in user, as last read in onWindowFocusChanged.
        if (mIsLogin) startToAccumulateListenPlayTime()
    }


    private fun startAnim(curText: String) {
        val scaleAnimation =
            AnimationUtils.loadAnimation(context, R.anim.scale_in_anim)
        // The current tip gets a "+" prefix for the scale animation and is replaced by curText 500
        // ms after the animation ends.
        val tipStr = tvTip.text.toString()
        tvTip.text = "+$tipStr"
        tvTip.startAnimation(scaleAnimation)
        scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                tvTip?.postDelayed({
                    tvTip?.text = curText
                }, 500)
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        })
    }

    /**
     * 获取当前阶段的阅读时长节点信息
     */
    internal fun getCurNodeTaskInfo(needAnim: Boolean = false) {
        // Without login no request is made, so visibility, tip text and bar stay as they are.
        if (!mIsLogin) return
        TaskCommonApiHelper.getNextNodeInfoByType(6,
            { taskCurNodeInfo ->
                taskIsComplete = taskCurNodeInfo.complete
                // The view is hidden when the node is complete or the page has disallowed showing
                // it through setCurPageShow.
                visibility = if (taskCurNodeInfo.complete || !curPageCanShow) View.GONE else View.VISIBLE
                if (!taskCurNodeInfo.complete) {
                    val curText =
                        String.format(
                            context.getStringCompat(R.string.some_gold),
                            taskCurNodeInfo.points
                        )
                    if (needAnim) {
                        startAnim(curText)
                    } else tvTip?.text = curText
                    initBarByNodeInfo(taskCurNodeInfo.totalDuration, taskCurNodeInfo.playDuration)
                }
            }, {
                // A failed request hides the view without changing taskIsComplete.
                visibility = View.GONE
            })
    }

    fun setCurPageShow(isShow: Boolean) {
        // taskIsComplete comes from the last successful fetch, so a page allowed to show still
        // hides a completed task.
        visibility = if (isShow && !taskIsComplete) View.VISIBLE else View.GONE
        curPageCanShow = isShow
    }


    /**
     * 开始累计阅读时长
     */
    private fun startToAccumulateListenPlayTime() {
        // Cancelling first keeps at most one tick scheduled by this view, since every refresh
        // calls this again.
        stopToAccumulateListenPlayTime()
        // While the view is detached, onDetachedFromWindow has shut the executor down and
        // counting does not start.
        if (!mExecutorService.isShutdown)
            // Ticks once per second after a 1 second delay, each run on the main thread, where the
            // bar and the counters are also set and reset. Every 60 ticks the minute is reported
            // under type 6, and the animated refresh that follows calls back into
            // initBarByNodeInfo, which restarts this task.
            mScheduleFuture = mExecutorService.scheduleWithFixedDelay({
                // The executor thread only posts; the counters and the bar are changed on the main
                // thread.
                post {
                    curReadTotal++
                    curReportMinute++
                    setProgress(curReadTotal)
                    LogHelper.d(
                        "TaskReadProgressView",
                        "当前阶段任务 已播放时长$curReadTotal 当前1分钟内播放时长$curReportMinute"
                    )
                    if (curReportMinute >= 60) { //已经满1min上报
                        // The minute counter is reset before the report, so the next minute keeps
                        // counting while the report and the refetch are pending.
                        curReportMinute = 0
                        TaskCommonApiHelper.doReportTime(6) {
                            getCurNodeTaskInfo(true)
                        }
                    }
                }
            }, 1, 1, TimeUnit.SECONDS)
    }

    /**
     * 停止累计阅读时长
     */
    internal fun stopToAccumulateListenPlayTime() {
        // Does not interrupt a running tick; a post already queued still runs once more.
        mScheduleFuture?.cancel(false)
    }

    /**
     * 屏幕全锁屏
     */
    fun startOrPauseReadTimeByLockStatus(isUnlock: Boolean) {
        // Ignored without login. A true argument pauses and marks the pause; a false argument
        // resumes only a pause made here, so counting stopped by focus loss is not restarted by
        // this method.
        if (!mIsLogin) return
        if (isUnlock) {
            isUnLockPause = true
            stopToAccumulateListenPlayTime()
        } else {
            if (isUnLockPause) {
                isUnLockPause = false
                startToAccumulateListenPlayTime()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view attached again after onDetachedFromWindow counts with a new executor.
        if (mExecutorService.isShutdown) mExecutorService = Executors.newSingleThreadScheduledExecutor()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Both counters are zeroed, so after a new attach the bar starts again from the server's
        // value in initBarByNodeInfo.
        mScheduleFuture?.cancel(false)
        mExecutorService.shutdown()
        curReportMinute = 0
        curReadTotal = 0
    }

}

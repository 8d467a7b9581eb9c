/*
 * Counts story listening time in 100 ms ticks on one background scheduled thread, and each time
 * 60000 ms of ticks build up it sends a type 4 time report. When the report result has isSend set,
 * totalPlayTime is zeroed and the result's points are posted on the "TASK_LISTEN_STORY_GET_GOLD"
 * event channel. Requests are launched in GlobalScope on Dispatchers.IO, so they are not tied to
 * any screen. Once releaseListenCountTime shuts the executor down, it is never recreated.
 */
package com.example.sadas.ui.task

import com.example.sadas.api.domain.TaskCurNodeInfo
import com.example.sadas.api.domain.TaskResultInfo
import com.example.sadas.utils.LogHelper
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 任务中的公共网络请求
 */
object TaskCommonApiHelper {
    /**
     * At 100 ms per tick, a report goes out every 600 ticks.
     */
    private const val REPORT_TIME_INTERVAL: Long = 60000L//1分钟
    /**
     * Grows by 100 each tick. Only resetListenPlayTime or a report result with isSend set zeroes
     * it.
     */
    internal var totalPlayTime: Long = 0//到当前节点的所有播放时长
    private const val PROGRESS_UPDATE_INITIAL_INTERVAL: Long = 100
    private const val PROGRESS_UPDATE_INTERVAL: Long = 100

    /**
     * Zeroed every time it reaches 60000, whatever the report's outcome.
     */
    private var curPlayTime: Long = 0//每1分钟内更新的时长

    private var mScheduleFuture: ScheduledFuture<*>? = null
    /**
     * A single thread runs the ticks in order, so two ticks never run at the same time.
     */
    private val mExecutorService: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    fun doReportTime(type: Int, success: (TaskResultInfo) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            requestReportTime(type) {
                success.invoke(it)
            }
        }
    }

    fun getNextNodeInfoByType(
        type: Int,
        success: (TaskCurNodeInfo) -> Unit,
        error: (Exception) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            requestNextNodeInfo(type = type,
                success = {
                    success.invoke(it)
                },
                error = {
                    error.invoke(it)
                })
        }
    }

    /**
     * 监听故事播放，并统计播放的时长
     */
    fun startToAccumulateListenPlayTime() {
        // Cancelling first keeps a second start call from running two tick tasks that would
        // double-count time.
        stopToAccumulateListenPlayTime()
        // After release, the executor stays shut down, so this method does nothing for the rest of
        // the process.
        if (!mExecutorService.isShutdown) {
            // With a fixed delay, each tick starts 100 ms after the previous one ends. Counted
            // time is therefore ticks × 100, and it falls behind wall time when ticks run slowly.
            mScheduleFuture = mExecutorService.scheduleWithFixedDelay(
                {
                    totalPlayTime += PROGRESS_UPDATE_INTERVAL
                    curPlayTime += PROGRESS_UPDATE_INTERVAL
                    LogHelper.d("TaskCommonApiHelper", "已播放时长$totalPlayTime 当前1分钟内播放时长$curPlayTime")

                    // For example, after 600 ticks curPlayTime is 60000. It is reset to 0 and a
                    // report is sent, while totalPlayTime keeps growing.
                    if (curPlayTime >= REPORT_TIME_INTERVAL) {
                        curPlayTime = 0//重置curPlayTime
                        //上报播放时长
                        doReportTime(4) {
                            if (it.isSend) {
                                //更新金币reset totalPlayTime
                                totalPlayTime = 0
                                LiveEventBus.get("TASK_LISTEN_STORY_GET_GOLD", Int::class.javaObjectType).post(it.points)
                            }
                        }
                    }
                },
                PROGRESS_UPDATE_INITIAL_INTERVAL,
                PROGRESS_UPDATE_INTERVAL,
                TimeUnit.MILLISECONDS
            )
        }
    }

    fun resetListenPlayTime() {
        totalPlayTime = 0
        curPlayTime = 0
    }

    /**
     * 获取当前节点的播放时长
     */
    fun getCurListenNodePlayTime(): Long {
        return totalPlayTime
    }

    fun stopToAccumulateListenPlayTime() {
        // cancel(false) lets a tick that is already running finish. It does nothing if nothing was
        // ever scheduled.
        mScheduleFuture?.cancel(false)
    }

    /**
     * 停止统计并关闭线程
     */
    fun releaseListenCountTime() {
        stopToAccumulateListenPlayTime()
        // Later start calls see isShutdown and skip scheduling.
        mExecutorService.shutdown()
    }
}

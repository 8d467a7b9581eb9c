package com.example.sadas.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.example.sadas.ui.task.TaskCommonApiHelper
import com.example.sadas.ui.task.view.CustomTaskFloatWidgetView
import com.example.sadas.utils.dpToPx

/**
 * The floating task widget's ring: the seconds played towards the current node, counted each second
 * while not paused. In the drama scene (5) each full minute is reported here and the listener hears the
 * points credited (-1 for none); listening (4) is reported by TaskCommonApiHelper.
 */
class ArcProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var sceneType = CustomTaskFloatWidgetView.LISTEN_STORY
    private var onLoadFinish: ((Int) -> Unit)? = null
    private var total = 0
    private var played = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f.dpToPx()
        color = Color.parseColor("#FF865B")
    }
    private val tick = object : Runnable {
        override fun run() {
            played++
            if (sceneType == CustomTaskFloatWidgetView.SHORT_VIDEO && played % 60 == 0) {
                TaskCommonApiHelper.doReportTime(5) { onLoadFinish?.invoke(if (it.isSend) it.points else -1) }
            }
            invalidate()
            postDelayed(this, 1000)
        }
    }

    fun setSceneType(type: Int) {
        sceneType = type
    }

    fun setMOnLoadFinishListener(listener: (golds: Int) -> Unit) {
        onLoadFinish = listener
    }

    /** The node's minutes and the minutes played towards it. */
    fun setNextNode(totalDuration: Int, playDuration: Int) {
        total = totalDuration * 60
        played = playDuration * 60
        invalidate()
    }

    fun pauseOrRestartCount(isPause: Boolean) {
        removeCallbacks(tick)
        if (!isPause) postDelayed(tick, 1000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(tick)
    }

    override fun onDraw(canvas: Canvas) {
        if (total <= 0) return
        val inset = paint.strokeWidth / 2
        canvas.drawArc(inset, inset, width - inset, height - inset, -90f, 360f * minOf(played, total) / total, false, paint)
    }
}

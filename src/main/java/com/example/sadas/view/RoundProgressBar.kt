/*
 * Draws a translucent rounded track, then a gradient bar whose width is the progress share of the
 * view width; setters only store values and post a redraw.
 */
package com.example.sadas.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/** A rounded bar filled up to [progress] of [maxValue] with a gradient; both may be set from any thread. */
class RoundProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var maxValue = 0
        set(value) {
            field = value
            postInvalidate()
        }
    var progress = 0
        set(value) {
            field = value
            postInvalidate()
        }
    private var startColor = Color.parseColor("#FF865B")
    private var endColor = startColor
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setBarColor(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val r = height / 2f
        // The paint is shared with the gradient fill, so its shader is cleared before the track is
        // drawn.
        paint.shader = null
        paint.color = 0x22000000
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, paint)
        // With no maximum only the track is drawn, which also avoids dividing by zero.
        if (maxValue <= 0) return
        // Progress is capped at the maximum: on a 200 px view, 50 of 100 gives 100 px, and 150 of
        // 100 gives 200 px.
        val w = width * minOf(1f, progress.toFloat() / maxValue)
        paint.shader = LinearGradient(0f, 0f, w, 0f, startColor, endColor, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(0f, 0f, w, height.toFloat(), r, r, paint)
    }
}

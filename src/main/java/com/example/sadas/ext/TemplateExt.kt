package com.example.sadas.ext

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import com.example.sadas.R
import com.example.sadas.utils.dpToPx

private val flagColors = mapOf(1 to R.color.c_d6a465, 2 to R.color.bg_color_nine, 3 to R.color.c_c126f1)

/**
 * The corner flag of a cover: [subscriptType] 1 VIP (also when [needVip]), 2 free, 3 exclusive,
 * 0 none; [radius] (px) rounds the flag's outer corners. [mediaType]: 0 drama, 1 audio book, 3 novel.
 */
fun ImageView.vipFlag(subscriptType: Int, mediaType: Int, needVip: Boolean = false, radius: Float = 0f) {
    val color = flagColors[if (needVip) 1 else subscriptType]
    setImageDrawable(color?.let {
        GradientDrawable().apply {
            setColor(context.getColorCompat(it))
            cornerRadii = floatArrayOf(0f, 0f, radius, radius, 0f, 0f, radius, radius)
            setSize(28f.dpToPx().toInt(), 14f.dpToPx().toInt())
        }
    })
}

private val rankColors = listOf(R.color.bg_color_seven, R.color.text_color_thirty_eight, R.color.c_d6a465)

/** The rank badge of the item at [index] (from 0): coloured for the first three, grey after; [radius] in dp. */
fun ImageView.rankTop(index: Int, radius: Float) {
    visibility = if (index < 0) View.GONE else View.VISIBLE
    setImageDrawable(GradientDrawable().apply {
        setColor(context.getColorCompat(rankColors.getOrElse(index) { R.color.text_color_thirteen }))
        cornerRadius = radius.dpToPx()
        setSize(18f.dpToPx().toInt(), 18f.dpToPx().toInt())
    })
}

package com.example.sadas.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A title bar under a transparent status bar: its content starts below the status bar. */
class FitImmersionBarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        @SuppressLint("InternalInsetResource", "DiscouragedApi")
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        setPadding(paddingLeft, paddingTop + if (id > 0) resources.getDimensionPixelSize(id) else 0, paddingRight, paddingBottom)
    }
}

package com.example.sadas.view

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** A grid whose cells run from right to left, like the app's reversed rows. */
class ReverseGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
    override fun isLayoutRTL() = true
}

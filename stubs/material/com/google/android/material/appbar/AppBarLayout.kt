// Stand-in for Material's AppBarLayout (com.google.android.material), which no screen of the app shows:
// SmartRefreshLayout refers to it when it looks for a collapsing app bar around its content.
package com.google.android.material.appbar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class AppBarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun interface OnOffsetChangedListener {
        fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int)
    }

    /** The bar never collapses, so the listener is never called. */
    fun addOnOffsetChangedListener(listener: OnOffsetChangedListener) {}

    val totalScrollRange: Int get() = 0
}

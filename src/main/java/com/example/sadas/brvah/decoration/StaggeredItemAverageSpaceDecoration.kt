package com.example.sadas.brvah.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.example.sadas.utils.dpToPx

/** Gaps of a two-column staggered list: 12dp at the edges and under each card, 6dp between the columns. */
class StaggeredItemAverageSpaceDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val lp = view.layoutParams as? StaggeredGridLayoutManager.LayoutParams ?: return
        val edge = 12f.dpToPx().toInt()
        outRect.left = if (lp.isFullSpan || lp.spanIndex == 0) edge else edge / 2
        outRect.right = if (lp.isFullSpan || lp.spanIndex == 1) edge else edge / 2
        outRect.bottom = edge
    }
}

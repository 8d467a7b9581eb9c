// Stand-in for ConsecutiveScroller (com.donkingliang.consecutivescroller), which no registry serves:
// only what the app calls. A vertical scroll container whose direct children are stacked one after
// another; a child with app:layout_isSticky stays under the top edge (plus the sticky offset) once
// scrolled past it.
package com.donkingliang.consecutivescroller

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import com.example.sadas.R

/**
 * Built on NestedScrollView, with one inner holder for the children, unlike the library's class,
 * which is itself a ViewGroup that scrolls its children directly.
 */
class ConsecutiveScrollerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NestedScrollView(context, attrs) {

    fun interface OnScrollChangeListener {
        fun onScrollChange(v: View, scrollY: Int, oldScrollY: Int, scrollState: Int)
    }

    fun interface OnStickyChangeListener {
        fun onStickyChange(oldStickyView: View?, newStickyView: View?)
    }

    class LayoutParams : FrameLayout.LayoutParams {
        var isSticky = false

        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            val typedArray = c.obtainStyledAttributes(attrs, R.styleable.ConsecutiveScrollerLayout_Layout)
            isSticky = typedArray.getBoolean(R.styleable.ConsecutiveScrollerLayout_Layout_layout_isSticky, false)
            typedArray.recycle()
        }

        constructor(source: ViewGroup.LayoutParams) : super(source)
    }

    /** Holds the children, one under the other. */
    private val content = object : ViewGroup(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            var height = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == View.GONE) continue
                val lp = child.layoutParams as MarginLayoutParams
                // Each child is measured with an unspecified height, so a scrollable child grows
                // to its full content and never scrolls by itself, whereas the library caps such a
                // child at the layout's height and passes scrolling between it and its neighbours.
                measureChildWithMargins(child, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0)
                height += child.measuredHeight + lp.topMargin + lp.bottomMargin
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            var top = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == View.GONE) continue
                val lp = child.layoutParams as MarginLayoutParams
                top += lp.topMargin
                child.layout(lp.leftMargin, top, lp.leftMargin + child.measuredWidth, top + child.measuredHeight)
                top += child.measuredHeight + lp.bottomMargin
            }
        }

        override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is LayoutParams
        override fun generateLayoutParams(p: ViewGroup.LayoutParams) = LayoutParams(p)
        override fun generateDefaultLayoutParams() = LayoutParams(ViewGroup.LayoutParams(-1, -2))
    }
    private var stickyOffset = 0
    private var stickyView: View? = null
    private var scrollListener: OnScrollChangeListener? = null
    private var stickyListener: OnStickyChangeListener? = null

    init {
        super.addView(content, -1, LayoutParams(ViewGroup.LayoutParams(-1, -2)))
        setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            updateSticky()
            // The scroll state is always passed as 0 here, while the library reports its actual
            // current state.
            scrollListener?.onScrollChange(this, scrollY, oldScrollY, 0)
        })
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        if (child === content) super.addView(child, index, params) else content.addView(child, index, params)
    }

    /** The inflater's call: NestedScrollView's own would refuse a second child. */
    override fun addView(child: View, params: ViewGroup.LayoutParams) = addView(child, -1, params)

    override fun generateLayoutParams(attrs: AttributeSet?): FrameLayout.LayoutParams = LayoutParams(context, attrs)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        updateSticky()
    }

    fun setOnVerticalScrollChangeListener(listener: OnScrollChangeListener) {
        scrollListener = listener
    }

    fun setOnStickyChangeListener(listener: OnStickyChangeListener) {
        stickyListener = listener
    }

    fun setStickyOffset(offset: Int) {
        stickyOffset = offset
        updateSticky()
    }

    fun scrollToChildWithOffset(child: View, offset: Int) = scrollTo(0, child.top - offset)

    fun smoothScrollToChildWithOffset(child: View, offset: Int) = smoothScrollTo(0, child.top - offset)

    fun smoothScrollToChild(child: View) = smoothScrollTo(0, child.top)

    /** Pins the last sticky child scrolled past the top edge; the others stay in place. */
    private fun updateSticky() {
        var pinned: View? = null
        for (i in 0 until content.childCount) {
            val child = content.getChildAt(i)
            val params = child.layoutParams as? LayoutParams ?: continue
            child.translationY = 0f
            if (params.isSticky && child.top <= scrollY + stickyOffset) pinned = child
        }
        pinned?.let { it.translationY = (scrollY + stickyOffset - it.top).toFloat(); it.translationZ = 1f }
        if (pinned !== stickyView) {
            stickyListener?.onStickyChange(stickyView, pinned)
            stickyView = pinned
        }
    }
}

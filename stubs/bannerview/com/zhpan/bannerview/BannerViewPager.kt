// Stand-in for BannerViewPager (com.zhpan.bannerview), which no registry serves: only what the app
// calls. A ViewPager2 showing one page per item of the list given to create().
package com.zhpan.bannerview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class BannerViewPager<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val viewPager = ViewPager2(context).also { addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) }
    private var bannerAdapter: BaseBannerAdapter<T>? = null
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null

    fun setAdapter(adapter: BaseBannerAdapter<T>): BannerViewPager<T> = apply { bannerAdapter = adapter }

    /** Shows [width] px of the pages beside the current one on each side. */
    fun setRevealWidth(width: Int): BannerViewPager<T> = apply {
        (viewPager.getChildAt(0) as RecyclerView).apply {
            setPadding(width, 0, width, 0)
            clipToPadding = false
        }
    }

    fun setPageTransformer(transformer: ViewPager2.PageTransformer?): BannerViewPager<T> = apply { viewPager.setPageTransformer(transformer) }

    /** The one page listener (each call replaces the last), told the position in the data. */
    fun registerOnPageChangeCallback(callback: ViewPager2.OnPageChangeCallback): BannerViewPager<T> = apply {
        pageCallback?.let { viewPager.unregisterOnPageChangeCallback(it) }
        pageCallback = callback
        viewPager.registerOnPageChangeCallback(callback)
    }

    /** Shows [data], one page each. */
    fun create(data: List<T>) {
        val adapter = bannerAdapter ?: return
        adapter.data = data
        viewPager.adapter = adapter
    }
}

/** Makes the pages: [getLayoutId] inflated, then [bindData] (by default [onBind]). */
abstract class BaseBannerAdapter<T> : RecyclerView.Adapter<BaseViewHolder<T>>() {
    internal var data: List<T> = emptyList()

    abstract fun getLayoutId(viewType: Int): Int

    open fun bindData(holder: BaseViewHolder<T>, data: T, position: Int, pageSize: Int) = onBind(holder, data, position, pageSize)

    open fun onBind(holder: BaseViewHolder<T>, data: T, position: Int, pageSize: Int) {}

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BaseViewHolder<T>(LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false))

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) = bindData(holder, data[position], position, data.size)
}

class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun <V : View> findViewById(id: Int): V = itemView.findViewById(id)
}

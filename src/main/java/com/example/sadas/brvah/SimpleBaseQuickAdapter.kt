package com.example.sadas.brvah

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * A one-layout adapter with paging: [setOnLoadMoreListener] asks for the next page at the end. By default
 * (as in BRVAH) a page that fits on the screen asks for the next one too: the view models end paging at a
 * short page. Turned off, BRVAH re-enables load-more only from a check 50 ms after each page, and only if
 * the rows overflow the list.
 */
abstract class SimpleBaseQuickAdapter<T, VH : BaseViewHolder>(
    layoutResId: Int,
    enableLoadMoreIfNotFullPage: Boolean = true,
    enableLoadMoreEndClick: Boolean = false,
    loadMoreView: BaseLoadMoreView? = CommonNullLoadMoreView(),
    data: MutableList<T> = mutableListOf()
) : BaseQuickAdapter<T, VH>(layoutResId, data), LoadMoreModule {

    init {
        loadMoreModule.isEnableLoadMoreIfNotFullPage = enableLoadMoreIfNotFullPage
        loadMoreModule.enableLoadMoreEndClick = enableLoadMoreEndClick
        loadMoreView?.let { loadMoreModule.loadMoreView = it }
    }

    fun setOnLoadMoreListener(block: () -> Unit) {
        loadMoreModule.setOnLoadMoreListener { block() }
    }
}

package com.example.sadas.brvah

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** A one-layout adapter with paging: [setOnLoadMoreListener] asks for the next page at the end. */
abstract class SimpleBaseQuickAdapter<T, VH : BaseViewHolder>(
    layoutResId: Int,
    enableLoadMoreIfNotFullPage: Boolean = false,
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

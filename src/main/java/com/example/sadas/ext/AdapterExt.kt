package com.example.sadas.ext

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus

/** Puts the adapter's load-more footer in [status]. */
fun BaseQuickAdapter<*, *>.setLoadMoreStatus(status: LoadMoreStatus) {
    when (status) {
        LoadMoreStatus.Complete -> loadMoreModule.loadMoreComplete()
        LoadMoreStatus.Loading -> loadMoreModule.loadMoreToLoading()
        LoadMoreStatus.Fail -> loadMoreModule.loadMoreFail()
        LoadMoreStatus.End -> loadMoreModule.loadMoreEnd()
    }
}

/** As [setLoadMoreStatus], but an ended list shows no "no more" footer. */
fun BaseQuickAdapter<*, *>.setLoadMoreStatusEndGone(status: LoadMoreStatus) {
    if (status == LoadMoreStatus.End) loadMoreModule.loadMoreEnd(true) else setLoadMoreStatus(status)
}

@JvmName("setLoadMoreStatusEndGoneOf")
fun setLoadMoreStatusEndGone(adapter: BaseQuickAdapter<*, *>, status: LoadMoreStatus) = adapter.setLoadMoreStatusEndGone(status)

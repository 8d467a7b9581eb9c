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

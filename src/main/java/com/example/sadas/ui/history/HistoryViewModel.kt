/*
 * Fetches one history type page by page and publishes the first page and later pages on separate
 * LiveData, so the screen can replace its list or append to it.
 */
package com.example.sadas.ui.history

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.HistoryInfo
import com.example.sadas.base.BaseViewModel
import com.example.sadas.loadsir.LoadContentStatus

/** One type's play or read history from the server, page by page. */
class HistoryViewModel : BaseViewModel() {
    val historyList = MutableLiveData<List<HistoryInfo>>()
    val moreHistoryList = MutableLiveData<List<HistoryInfo>>()
    private var page = 1

    /** The first page of [type]'s history, or with [more] the next one. */
    fun getHistoryList(type: Int, more: Boolean) {
        // The full-page loading state shows only before any first page has arrived, so a reload on
        // return keeps the old list on screen.
        if (historyList.value == null) loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        val next = if (more) page + 1 else 1
        launch({
            val list = RetrofitClient.API_SERVICE.getHistoryList(type, next, PAGE_SIZE).apiData()
            page = next
            if (more) moreHistoryList.value = list else {
                historyList.value = list
                loadContentStatus.value = if (list.isEmpty()) LoadContentStatus.EMPTY else LoadContentStatus.SUCCESS
            }
            // A page shorter than PAGE_SIZE ends load-more: 20 items give Complete, 19 or 0 give
            // End.
            loadMoreStatus.value = if (list.size < PAGE_SIZE) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            if (more) loadMoreStatus.value = LoadMoreStatus.Fail else loadContentStatus.value = LoadContentStatus.ERROR
        })
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}

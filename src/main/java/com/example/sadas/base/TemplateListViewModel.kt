/*
 * Loads a tab's templates in one request, which includes the first staggered page, then fetches
 * further staggered pages one by one. tabId and staggeredPage are shared by both loads, so
 * getTabContentList must run first; it also resets the page to 1.
 */
package com.example.sadas.base

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.RetrofitClient
import com.example.sadas.brvah.provider.TemplateBase
import com.example.sadas.loadsir.LoadContentStatus

/** A home tab's recommendation cards: its templates with the first page of its staggered cards, then more pages. */
open class TemplateListViewModel : BaseViewModel() {
    val recommendTemplateListData = MutableLiveData<List<TemplateBase>>()
    val moreStaggeredRecommendListData = MutableLiveData<List<TemplateBase>>()
    private var tabId = 0
    private var staggeredPage = 1

    fun getTabContentList(tabId: Int, isRefresh: Boolean) {
        this.tabId = tabId
        // A refresh keeps the shown cards and only spins the header. A first load shows the page
        // loading state, and only that case becomes the error page on failure.
        if (isRefresh) refreshStatus.value = true else loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            recommendTemplateListData.value = RetrofitClient.API_SERVICE.getTabTemplates(tabId, STAGGERED_PAGE_SIZE).apiData()
            staggeredPage = 1
            loadContentStatus.value = LoadContentStatus.SUCCESS
            refreshStatus.value = false
        }, {
            refreshStatus.value = false
            if (!isRefresh) loadContentStatus.value = LoadContentStatus.ERROR
        })
    }

    fun fetchMoreStaggeredRecommendDataList() = launch({
        // Asks for page staggeredPage + 1 and advances only on success, so a failed load retries
        // the same page. For example, after a refresh the first more-load asks for page 2.
        val list = RetrofitClient.API_SERVICE.getStaggeredTemplates(tabId, staggeredPage + 1, STAGGERED_PAGE_SIZE).apiData()
        staggeredPage++
        moreStaggeredRecommendListData.value = list
        // A short page (for example 3 of 4 cards) ends further loading.
        loadMoreStatus.value = if (list.size < STAGGERED_PAGE_SIZE) LoadMoreStatus.End else LoadMoreStatus.Complete
    }, { loadMoreStatus.value = LoadMoreStatus.Fail })

    companion object {
        const val STAGGERED_PAGE_SIZE = 4
    }
}

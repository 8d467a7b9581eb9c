/*
 * View models for the search screens. Past search terms live in shared preferences as one
 * newline-joined string, capped at twenty and republished after every change; rank lists are
 * fetched by type; results use a keyword and type set by the screen beforehand, fetched either as
 * one grouped all-type page or as one type page by page, tracking the last page loaded and whether
 * more remain.
 */
package com.example.sadas.search.viewmodel

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.search.bean.SearchHistoryEntity
import com.example.sadas.search.bean.SearchRankEntity
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue

private const val HISTORY_KEY = "search_history"
private const val HISTORY_MAX = 20

/** The search page: the search history kept on the device, newest first, without repeats. */
class SearchViewModel : BaseViewModel() {
    val historyList = MutableLiveData<List<SearchHistoryEntity>>()

    /**
     * Splitting on newlines and dropping empties means an empty or missing value gives an empty
     * list, not one blank term.
     */
    private fun terms() = HISTORY_KEY.getSpValue("").split('\n').filter { it.isNotEmpty() }

    /**
     * Trims to HISTORY_MAX both when storing and when publishing, so the screen always matches
     * what is saved; with 21 terms the first 20 stay and the oldest is dropped.
     */
    private fun save(terms: List<String>) {
        putSpValue(HISTORY_KEY, terms.take(HISTORY_MAX).joinToString("\n"))
        historyList.value = terms.take(HISTORY_MAX).map { SearchHistoryEntity(it) }
    }

    fun initData() {
        loadContentStatus.value = LoadContentStatus.SUCCESS
    }

    /**
     * Removes every earlier copy and puts the term first: history [b, a] plus a becomes [a, b].
     */
    fun insertSearchHistory(term: String) = save(listOf(term) + (terms() - term))

    fun getSearchHistory() = save(terms())

    fun deleteAllSearchHistory() = save(emptyList())
}

/** Rank lists: type 1 albums, 2 dramas, 3 novels; null or 0 all three. */
class SearchRankViewModel : BaseViewModel() {
    val rankList = MutableLiveData<SearchRankEntity>()

    fun getSearchRankList(type: Int?) {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val data = RetrofitClient.API_SERVICE.getSearchRankList(type ?: 0).apiData()
            loadContentStatus.value = LoadContentStatus.SUCCESS
            rankList.value = data
        }, { loadContentStatus.value = LoadContentStatus.ERROR })
    }
}

/** Search by keyword: type 0 all types grouped, 1/2/3 one type page by page. */
class SearchResultViewModel : BaseViewModel() {
    private var searchType = 0
    private var searchKey = ""
    private var page = 1
    val searchAllResult = MutableLiveData<SearchRankEntity?>()
    val searchResult = MutableLiveData<SearchRankEntity?>()
    val searchResultMore = MutableLiveData<SearchRankEntity>()

    fun setType(type: Int) {
        searchType = type
    }

    fun getType() = searchType

    fun setSearchKey(searchKey: String) {
        this.searchKey = searchKey
    }

    fun searchAll() {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val data = RetrofitClient.API_SERVICE.search(searchKey, 0, 1, PAGE_SIZE).apiData()
            loadContentStatus.value = LoadContentStatus.SUCCESS
            searchAllResult.value = data
        }, { loadContentStatus.value = LoadContentStatus.ERROR })
    }

    /** [isRefresh]: the first page to [searchResult], else the next page to [searchResultMore]. */
    fun search(isRefresh: Boolean) {
        // page advances only after a successful fetch, so a failed next-page load asks for the
        // same page again; a refresh restarts at 1.
        val next = if (isRefresh) 1 else page + 1
        if (isRefresh) loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val data = RetrofitClient.API_SERVICE.search(searchKey, searchType, next, PAGE_SIZE).apiData()
            page = next
            if (isRefresh) {
                loadContentStatus.value = LoadContentStatus.SUCCESS
                searchResult.value = data
            } else {
                searchResultMore.value = data
            }
            val size = data.albums.size + data.dramas.size + data.novels.size
            // Paging ends when the three types together hold fewer than PAGE_SIZE items; with size
            // 10, 4 albums and 3 dramas give End.
            loadMoreStatus.value = if (size < PAGE_SIZE) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            if (isRefresh) loadContentStatus.value = LoadContentStatus.ERROR else loadMoreStatus.value = LoadMoreStatus.Fail
        })
    }

    companion object {
        /** Rows per page; a variable so that tests can page through the few seed names. */
        var PAGE_SIZE = 10
    }
}

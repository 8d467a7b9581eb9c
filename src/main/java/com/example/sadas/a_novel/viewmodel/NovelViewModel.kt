/*
 * Loads the novel shelf page by page, takes books off it or adds them, and fetches reader
 * chapters, publishing each result in a LiveData field. A refresh fills novelShelfList and sets
 * the page's load status, while a load-more fills novelShelfMoreList instead. shelfPage moves
 * forward only after a page arrives. After a successful add or delete, true is posted on the
 * "novel_shelf_refresh" LiveEventBus channel so observers can reload the shelf.
 */
package com.example.sadas.a_novel.viewmodel

import androidx.lifecycle.MutableLiveData
import com.example.sadas.a_novel.entity.NovelChapter
import com.example.sadas.a_novel.entity.NovelShelfEntity
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.TemplateListViewModel
import com.example.sadas.loadsir.LoadContentStatus
import com.jeremyliao.liveeventbus.LiveEventBus
import retrofit2.HttpException

/** The novel store's cards, the novel shelf (page by page) and the reader's chapters. */
class NovelViewModel : TemplateListViewModel() {
    /**
     * Gets each refreshed first page; an empty one also sets EMPTY_NEED_GOTO_HOME.
     */
    val novelShelfList = MutableLiveData<List<NovelShelfEntity>>()
    /**
     * Gets each further page, and also an empty list when a load-more fails.
     */
    val novelShelfMoreList = MutableLiveData<List<NovelShelfEntity>>()
    /**
     * The chapter on screen; addToShelf replaces it with a copy marked onShelf.
     */
    val chapter = MutableLiveData<NovelChapter>()
    /**
     * Sent as pageSize on every shelf request.
     */
    val pageSize = 20
    /**
     * The last page that arrived. Before any load it is 1, so a first load-more asks for page 2.
     */
    private var shelfPage = 1

    /** The first page when [isRefresh], else the next one. The collect tab ([isInsideMode]) shows the same shelf. */
    fun loadNovelShelf(showLoading: Boolean, isRefresh: Boolean, isInsideMode: Boolean) {
        if (showLoading) loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        // Worked out here but saved to shelfPage only on success. With shelfPage 3, a failed
        // load-more leaves it at 3, so the retry asks for page 4 again.
        val next = if (isRefresh) 1 else shelfPage + 1
        launch({
            val list = RetrofitClient.API_SERVICE.getNovelShelf(next, pageSize).apiData()
            shelfPage = next
            if (isRefresh) {
                novelShelfList.value = list
                // An empty first page means the shelf holds nothing, which is a different state
                // from SUCCESS.
                loadContentStatus.value = if (list.isEmpty()) LoadContentStatus.EMPTY_NEED_GOTO_HOME else LoadContentStatus.SUCCESS
            } else {
                novelShelfMoreList.value = list
            }
            // Cleared on both paths so a pull-to-refresh indicator always ends.
            refreshStatus.value = false
        }, {
            refreshStatus.value = false
            if (isRefresh) {
                // An HTTP 401 means the user is not logged in; any other failure, including an
                // ApiException from apiData, shows the error page.
                loadContentStatus.value = if (it is HttpException && it.code() == 401) LoadContentStatus.NOT_LOGIN else LoadContentStatus.ERROR
            } else {
                // A failed load-more leaves the page status as it was and only posts an empty
                // page.
                novelShelfMoreList.value = emptyList()
            }
        })
    }

    /** Takes [list] off the shelf, then has the shelf reload. */
    fun deleteNovelShelf(list: List<NovelShelfEntity>, isInsideMode: Boolean) = launch({
        // The ids go in one form field joined by commas, e.g. books "a" and "b" give "a,b".
        RetrofitClient.API_SERVICE.deleteNovelShelf(list.joinToString(",") { it.novelId }).apiData()
        // Reached only when apiData did not throw, so the shelf reloads only after a successful
        // delete.
        LiveEventBus.get("novel_shelf_refresh", Boolean::class.javaObjectType).post(true)
    })

    /** Chapter [index] (from 1) of [novelId]; 0: where the reader stopped. */
    fun loadChapter(novelId: String, index: Int) = loadPage(chapter) { RetrofitClient.API_SERVICE.getNovelChapter(novelId, index).apiData() }

    fun addToShelf(novelId: String) = launch({
        RetrofitClient.API_SERVICE.addNovelShelf(novelId).apiData()
        // Only the local copy changes; if no chapter is loaded, it stays null.
        chapter.value = chapter.value?.copy(onShelf = true)
        LiveEventBus.get("novel_shelf_refresh", Boolean::class.javaObjectType).post(true)
    })
}

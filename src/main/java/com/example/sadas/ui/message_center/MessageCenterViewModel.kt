/*
 * Loads one message type in pages of PAGE_SIZE. Page 1 goes to the first-list LiveData and drives
 * the whole-page loading, empty and error states. Later pages go to the more-list LiveData and
 * drive only the load-more footer.
 */
package com.example.sadas.ui.message_center

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.MessageInfo
import com.example.sadas.loadsir.LoadContentStatus

/** One message type's messages from the server, page by page. */
class MessageCenterViewModel : BaseViewModel() {
    private val messageFirstListData = MutableLiveData<List<MessageInfo>>()
    private val messageMoreListData = MutableLiveData<List<MessageInfo>>()
    /**
     * Starts at 1 and changes only after a page loads, so after a failed load-more the caller can
     * ask for the same next page again.
     */
    private var currentPageIndex = 1

    fun getMessageFirstListData(): LiveData<List<MessageInfo>> = messageFirstListData

    fun getMessageMoreListData(): LiveData<List<MessageInfo>> = messageMoreListData

    /** The last page loaded. */
    fun getCurrentPageIndex() = currentPageIndex

    fun getMessageList(type: Int, page: Int) {
        // Only the first page covers the screen with a loading state; later pages rely on the
        // footer.
        if (page == 1) loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val list = RetrofitClient.API_SERVICE.getMessageList(type, page, PAGE_SIZE).apiData()
            currentPageIndex = page
            if (page == 1) {
                messageFirstListData.value = list
                loadContentStatus.value = if (list.isEmpty()) LoadContentStatus.EMPTY else LoadContentStatus.SUCCESS
            } else {
                messageMoreListData.value = list
            }
            // A short page ends paging; for example, 7 items against a PAGE_SIZE of 10 gives End,
            // while a full 10 gives Complete and allows one more request.
            loadMoreStatus.value = if (list.size < PAGE_SIZE) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            // A first-page failure shows the error page, while a later failure marks only the
            // footer as failed.
            if (page == 1) loadContentStatus.value = LoadContentStatus.ERROR else loadMoreStatus.value = LoadMoreStatus.Fail
        })
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}

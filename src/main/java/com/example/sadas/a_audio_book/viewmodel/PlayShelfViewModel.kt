/*
 * Loads the audio shelf page by page. A refresh fetches page 1 into mediaShelfList and sets
 * loadContentStatus to the empty or success state. A load-more fetches the following page into
 * mediaShelfMoreList. Both clear refreshStatus. dataList is the adapter's combined list, kept up
 * to date by the screen. Deletion sends the ids and then runs a callback.
 */
package com.example.sadas.a_audio_book.viewmodel

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.MediaInfo
import com.example.sadas.loadsir.LoadContentStatus
import retrofit2.HttpException

/** The audio shelf: the albums the user collected, page by page. */
class PlayShelfViewModel : BaseViewModel() {
    val mediaShelfList = MutableLiveData<List<MediaInfo>>()
    val mediaShelfMoreList = MutableLiveData<List<MediaInfo>>()
    /** The list the shelf's adapter shows. */
    val dataList = ArrayList<MediaInfo>()
    val pageSize = 20
    /**
     * Advanced only after a request succeeds, so a failed load-more asks for the same page again.
     */
    private var page = 1

    /** The first page when [clearCache], else the next one. */
    fun loadMediaShelf(refreshAnimation: Boolean, clearCache: Boolean) {
        if (refreshAnimation) refreshStatus.value = true
        // For example, after pages 1 and 2 a load-more asks for 3, while a refresh asks for 1 and
        // resets page to 1.
        val next = if (clearCache) 1 else page + 1
        launch({
            val list = RetrofitClient.API_SERVICE.getAudioShelf(next, pageSize).apiData()
            page = next
            if (clearCache) {
                mediaShelfList.value = list
                loadContentStatus.value = if (list.isEmpty()) LoadContentStatus.EMPTY_NEED_GOTO_HOME else LoadContentStatus.SUCCESS
            } else {
                mediaShelfMoreList.value = list
            }
            refreshStatus.value = false
        }, {
            refreshStatus.value = false
            // HTTP 401 shows the not-logged-in state; every other failure shows the error state.
            loadContentStatus.value = if (it is HttpException && it.code() == 401) LoadContentStatus.NOT_LOGIN else LoadContentStatus.ERROR
        })
    }

    /** Takes [list] off the shelf, then [onDeleted]. */
    fun deleteMediaShelf(list: List<MediaInfo>, onDeleted: () -> Unit) {
        launch({
            // Ids are joined with commas, as in a,b,c; onDeleted runs only if the call does not
            // throw.
            RetrofitClient.API_SERVICE.deleteAudioShelf(list.joinToString(",") { it.id }).apiData()
            onDeleted()
        })
    }
}

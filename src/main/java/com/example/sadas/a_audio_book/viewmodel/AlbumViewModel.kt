/*
 * Holds one album's details and its comment list as LiveData fed by API calls. loadAlbum goes
 * through loadPage with albumDetail as its target, and loadComments sets commentList inside
 * launch.
 */
package com.example.sadas.a_audio_book.viewmodel

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.AlbumDetail
import com.example.sadas.api.domain.AudioCommentData
import com.example.sadas.base.BaseViewModel

/** An album's description, text, episodes and series, and its comments. */
class AlbumViewModel : BaseViewModel() {
    val albumDetail = MutableLiveData<AlbumDetail>()
    val commentList = MutableLiveData<List<AudioCommentData>>()

    fun loadAlbum(mediaId: String) = loadPage(albumDetail) { RetrofitClient.API_SERVICE.getAlbumDetail(mediaId).apiData() }

    /** The newest comments. */
    fun loadComments(mediaId: String) {
        // Asks for page 1 with a page size of 50.
        launch({ commentList.value = RetrofitClient.API_SERVICE.getAudioCommentList(mediaId, 1, 50).apiData() })
    }
}

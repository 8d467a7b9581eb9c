/*
 * Holds one drama's episode list for ShortVideoListFragment and sends play history, play counts
 * and likes to the server. loadVideoList moves the load status from loading to success or error.
 * The other calls leave LiveData alone.
 */
package com.example.sadas.a_short_video.viewmodel

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.VideoInfo
import com.example.sadas.loadsir.LoadContentStatus

class ShortVideoPlayViewModel : BaseViewModel() {
    /** The episodes of the drama asked for with [loadVideoList]. */
    val videoList = MutableLiveData<List<VideoInfo>>()

    /**
     * videoList is set only on success, so after a failure it keeps its old value, which is null
     * on a first load.
     */
    fun loadVideoList(videoId: String) {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            videoList.value = RetrofitClient.API_SERVICE.getShortVideoSubEpisodeList(videoId).apiData()
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        })
    }

    // History and play counts are sent in passing; a failure (e.g. a guest's history) is dropped.
    fun fetchUploadUserShortVideoPlayHistory(episodeId: String, subEpisodeId: String, progress: Int) {
        // The empty second lambda drops any failure silently.
        launch({ RetrofitClient.API_SERVICE.uploadShortVideoPlayHistory(episodeId, subEpisodeId, progress).apiData() }, {})
    }

    fun addDramaPlayCount(videoId: String, subEpisodeVideoId: String) {
        launch({ RetrofitClient.API_SERVICE.addDramaPlayCount(videoId, subEpisodeVideoId).apiData() }, {})
    }

    fun fetchLikeOrDislikeSubEpisodeVideo(episodeId: String, subEpisodeId: String, isLike: Boolean) {
        // No error lambda is passed, so a failure goes to whatever launch does by default.
        launch({ RetrofitClient.API_SERVICE.likeShortVideo(episodeId, subEpisodeId, isLike).apiData() })
    }
}

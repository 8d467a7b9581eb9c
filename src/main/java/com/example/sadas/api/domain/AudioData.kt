package com.example.sadas.api.domain

import com.example.sadas.entity.MediaInfo

/** An album's episode ids and the episode (and position, ms) this user stopped at. */
data class AlbumPlayInfo(val albumSubsetIds: List<String>? = null, val albumSubsetId: String? = null, val playTime: Long? = null)

/** One episode of an album; [url] is its audio, [duration] in ms. */
data class MediaSubEpisodeDetail(
    val id: String = "",
    val index: Int = 0,
    val name: String = "",
    val playCount: Long = 0,
    val likeCount: Long = 0,
    val imageUrlList: List<String> = emptyList(),
    val totalCount: Int = 0,
    val subscriptType: Int = 0,
    val liked: Boolean = false,
    val collected: Boolean = false,
    val duration: Long = 0,
    val albumNameCn: String = "",
    val albumSubsetNameCn: String = "",
    val mediaDesc: String = "",
    val shareUrl: String = "",
    val url: String = "",
    val content: String = "",
    val finished: Boolean = false
)

/** The "watch an ad to unlock [episodes] episodes from [subsetId]" tip. */
data class AdTipsData(val showTips: Boolean = false, val tips: String = "", val subsetId: String = "", val episodes: String = "")

data class AudioLikeData(val liked: Boolean = false, val likeCount: Long = 0)

/** An album: its text ([content]), its episodes and the other albums of its series. */
data class AlbumDetail(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val content: String = "",
    val episodes: List<AlbumEpisode> = emptyList(),
    val series: List<MediaInfo> = emptyList()
)

data class AlbumEpisode(val id: String = "", val index: Int = 0, val name: String = "", val locked: Boolean = false)

data class AudioCommentData(val nickname: String = "", val content: String = "", val createTime: String = "")

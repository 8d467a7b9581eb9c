/*
 * Converts API detail and ad-tip objects into the app's own entities; the episode mapper copies
 * the detail's fields in constructor order and attaches a new play record for the stored user.
 */
package com.example.sadas.utils

import com.example.sadas.a_audio_book.entity.AdTipsEntity
import com.example.sadas.api.domain.AdTipsData
import com.example.sadas.api.domain.MediaSubEpisodeDetail
import com.example.sadas.entity.MediaSubEpisodeInfo
import com.example.sadas.room.table.MediaPlayRecordEntity
import com.example.sadas.store.userId

/** The episode of album [mediaId], to be played from [playTime] ms. */
fun mapper(detail: MediaSubEpisodeDetail, mediaId: String, playTime: Long) = with(detail) {
    // Like and play counts become strings; the play record takes the episode id, album id, userId
    // and playTime, followed by 0L and false.
    MediaSubEpisodeInfo(
        id, index, name, playCount.toString(), likeCount.toString(), imageUrlList, totalCount, subscriptType, liked, collected,
        duration, mediaId, albumNameCn, albumSubsetNameCn, mediaDesc, shareUrl, url, content, finished,
        MediaPlayRecordEntity(id, mediaId, userId, playTime, 0L, false)
    )
}

fun mapper(tips: AdTipsData) = AdTipsEntity(tips.showTips, tips.tips, tips.subsetId, tips.episodes)

package com.example.sadas.entity

import com.example.sadas.room.table.MediaPlayRecordEntity

/** An audio-book episode as the player holds it; [url] is its audio, [duration] in ms, [record] where it was left. */
data class MediaSubEpisodeInfo(
    val id: String,
    val index: Int,
    val name: String,
    val playCount: String,
    val likeCount: String,
    val imageUrlList: List<String>,
    val totalCount: Int,
    val subscriptType: Int,
    val liked: Boolean,
    val collected: Boolean,
    val duration: Long,
    val mediaId: String,
    val albumNameCn: String,
    val albumSubsetNameCn: String,
    val mediaDesc: String,
    val shareUrl: String,
    val url: String,
    val content: String,
    val finished: Boolean,
    val record: MediaPlayRecordEntity
)

package com.example.sadas.room.table

import androidx.room.Entity

/** Where a user stopped in an episode: [position] ms, saved at [updateTime]. */
@Entity(tableName = "media_play_record", primaryKeys = ["subEpisodeId", "userId"])
data class MediaPlayRecordEntity(
    val subEpisodeId: String,
    val mediaId: String,
    val userId: String,
    val position: Long,
    val updateTime: Long,
    val finished: Boolean
)

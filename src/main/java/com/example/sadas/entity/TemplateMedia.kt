package com.example.sadas.entity

/** A drama as recommendation cards show it. */
data class VideoMediaInfo(
    val id: String = "",
    val imageUrl: String? = null,
    val name: String? = null,
    val description: String? = null,
    val tagNames: String? = null,
    val dramaNameCn: String = "",
    val jumpType: String = "",
    val jumpValue: String = "",
    val subscriptType: Int = 0,
    val finished: Boolean = false,
    val updateCount: Int = 0
)

/** A novel as recommendation cards show it; the play record is where the reader stopped. */
data class NovelMediaInfo(
    val id: String = "",
    val imageUrl: String? = null,
    val name: String? = null,
    val novelNameCn: String = "",
    val jumpType: String = "",
    val jumpValue: String = "",
    val subscriptType: Int = 0,
    val finished: Boolean = false,
    val updateCount: Int = 0,
    val playRecordIndex: Int? = null,
    val playRecordPercent: String? = null
)

/** A category of media (a cell of the category grid). */
data class MediaTypeInfo(val id: String = "", val name: String? = null, val nameCn: String? = null, val imageUrl: String? = null)

/** The media of one category. */
data class MediaTypeData(val name: String? = null, val nameCn: String? = null, val mediaList: List<MediaInfo> = emptyList())

package com.example.sadas.entity

/** An album (audio book) as lists and recommendation cards show it; [isAddBookBtn] marks the shelf's add-book tile. */
data class MediaInfo(
    val imageUrl: String? = null,
    val id: String = "",
    val name: String = "",
    val imageRatio: String = "1:1",
    val squareImageUrl: String? = null,
    val subscriptType: Int = 0,
    val needVip: Boolean = false,
    val finished: Boolean = false,
    val updateCount: Int = 0,
    val description: String? = null,
    val albumNameCn: String = "",
    val jumpType: String = "",
    val jumpValue: String = "",
    val playCount: Long = 0,
    val tagNames: String = "",
    val typeName: String = "",
    val playRecordIndex: Int? = null,
    val playRecordPercent: String? = null,
    val isShowRedPoint: Boolean = false,
    val isAddBookBtn: Boolean = false,
    var isCheck: Boolean = false
)

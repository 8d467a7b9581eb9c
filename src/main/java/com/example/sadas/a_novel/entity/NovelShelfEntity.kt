package com.example.sadas.a_novel.entity

/** A book on the novel shelf; [isAddBookBtn] marks the shelf's trailing add-book tile. */
data class NovelShelfEntity(
    val novelId: String = "",
    val novelName: String = "",
    val novelNameCn: String = "",
    val posterUrl: String = "",
    val isShowRedPoint: Boolean = false,
    val isAddBookBtn: Boolean = false,
    var isCheck: Boolean = false
)

/** One chapter of a novel ([index] from 1 of [total]); [onShelf]: the novel is on the reader's shelf. */
data class NovelChapter(
    val novelId: String = "",
    val novelName: String = "",
    val index: Int = 0,
    val total: Int = 0,
    val name: String = "",
    val content: String = "",
    val onShelf: Boolean = false
)

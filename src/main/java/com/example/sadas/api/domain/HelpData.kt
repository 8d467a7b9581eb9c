package com.example.sadas.api.domain

/** A help category with its questions. */
data class HelpTitleData(
    val id: Int = 0,
    val name: String? = null,
    val problems: List<HelpItemData>? = null
)

/** A help question; [url] is its answer page. */
data class HelpItemData(
    val name: String? = null,
    val url: String? = null
)

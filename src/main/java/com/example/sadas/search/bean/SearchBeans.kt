package com.example.sadas.search.bean

/** One album, drama or novel in a search result or a rank list; [tags] comma-separated. */
data class SearchListEntity(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val playCount: String = "",
    val posterUrl: String? = null,
    val tags: String = ""
)

/** Search results and rank lists, by type. */
data class SearchRankEntity(
    val albums: List<SearchListEntity> = emptyList(),
    val dramas: List<SearchListEntity> = emptyList(),
    val novels: List<SearchListEntity> = emptyList()
)

/** A titled group of results or a rank card; [type]: 1 albums, 2 dramas, 3 novels. */
data class SearchTotalListEntity(
    val title: String,
    val type: Int,
    val isShowMore: Boolean = false,
    val list: List<SearchListEntity>
)

data class SearchHistoryEntity(val searchTerm: String)

/** Hot search words: [records] comma-separated, rotated every [switchInt] seconds. */
data class SearchWordsEntity(val records: String = "", val switchInt: Int = 4)

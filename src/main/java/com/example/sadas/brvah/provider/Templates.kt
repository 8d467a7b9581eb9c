/*
 * Models the recommendation cards and reads them from JSON. TemplateBase carries a Gson
 * JsonAdapter, so each TemplateBase is read by TemplateDeserializer, which takes the card's "type"
 * number and deserializes the same JSON again as the class mapped to that number. Some numbers
 * share a class: 2 and 3, and 5 and 10. Every property has a default, which gives each data class
 * a no-argument constructor, so fields missing from the JSON keep their defaults.
 */
package com.example.sadas.brvah.provider

import com.example.sadas.api.domain.NewUserWelfareApiData
import com.example.sadas.entity.MediaInfo
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.entity.NovelMediaInfo
import com.example.sadas.entity.VideoMediaInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * A recommendation card as the server sends it; [type] is its view type, which picks both the
 * provider that shows it and (see [TemplateDeserializer]) the class it is read into.
 */
@JsonAdapter(TemplateDeserializer::class)
abstract class TemplateBase {
    /**
     * Read from the JSON like any other field; RecommendListAdapter returns it as the view type.
     */
    var type: Int = 0
}

class TemplateDeserializer : JsonDeserializer<TemplateBase> {
    /**
     * Numbers 11, 14 and 15 have no entry.
     */
    private val classes = mapOf(
        0 to TemplateMediaStaggered::class.java, 1 to TemplateMediaBanner::class.java,
        2 to TemplateMediaType::class.java, 3 to TemplateMediaType::class.java,
        4 to TemplateMediaActivityType::class.java, 5 to TemplateMediaTurn::class.java,
        6 to TemplateMediaSlideRecommend::class.java, 7 to TemplateTopRank::class.java,
        8 to TemplateShortVideoSlideRecommend::class.java, 9 to TemplateNovelMediaStaggered::class.java,
        10 to TemplateMediaTurn::class.java, 12 to TemplateMediaHorizontal::class.java,
        13 to TemplateVideoMediaHorizontal::class.java, 16 to MediaNewUserType::class.java,
        17 to TemplateMediaLattice::class.java, 18 to TemplateMediaNovelList::class.java
    )

    /**
     * getValue throws NoSuchElementException for a number missing from the map, and a card without
     * a "type" field fails at asInt, so the exception leaves Gson and that parse fails.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TemplateBase =
        context.deserialize(json, classes.getValue(json.asJsonObject["type"].asInt))
}

/** One item of a staggered or full-width list; [position] is its index in that list. */
data class TemplateMediaStaggered(val position: Int = 0, val media: MediaInfo = MediaInfo()) : TemplateBase()
data class TemplateMediaHorizontal(val position: Int = 0, val media: MediaInfo = MediaInfo()) : TemplateBase()
data class TemplateMediaNovelList(val position: Int = 0, val media: MediaInfo = MediaInfo()) : TemplateBase()
/**
 * Holds a NovelMediaInfo instead of a MediaInfo; RecommendListAdapter gives its type 9 one column
 * in a staggered grid.
 */
data class TemplateNovelMediaStaggered(val position: Int = 0, val novelMedia: NovelMediaInfo = NovelMediaInfo()) : TemplateBase()
data class TemplateVideoMediaHorizontal(val position: Int = 0, val videoMedia: VideoMediaInfo = VideoMediaInfo()) : TemplateBase()

/** A titled block of media. */
data class TemplateMediaBanner(val instanceName: String = "", val mediaList: List<MediaInfo> = emptyList()) : TemplateBase()
data class TemplateMediaLattice(val instanceName: String = "", val mediaList: List<MediaInfo> = emptyList()) : TemplateBase()
data class TemplateMediaTurn(val instanceName: String = "", val mediaList: List<MediaInfo> = emptyList()) : TemplateBase()
data class TemplateTopRank(val instanceName: String = "", val mediaList: List<MediaInfo> = emptyList()) : TemplateBase()
data class TemplateMediaSlideRecommend(
    val instanceName: String = "",
    val mediaList: List<MediaInfo> = emptyList(),
    val mediaSlideRecommendTitle: String? = null
) : TemplateBase()
data class TemplateShortVideoSlideRecommend(
    val instanceName: String = "",
    val shortVideoMediaList: List<VideoMediaInfo> = emptyList(),
    val shortVideoSlideRecommendTitle: String? = null
) : TemplateBase()

/** A row of categories. */
data class TemplateMediaType(val typeList: List<MediaTypeInfo> = emptyList()) : TemplateBase()

/** An activity picture leading to [mMediaInfo]'s target. */
data class TemplateMediaActivityType(val mMediaInfo: MediaInfo = MediaInfo()) : TemplateBase()

/** The new-user welfare picture. */
data class MediaNewUserType(val mNewUserWelfareApiData: NewUserWelfareApiData? = null) : TemplateBase()

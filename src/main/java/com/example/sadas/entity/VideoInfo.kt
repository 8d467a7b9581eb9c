package com.example.sadas.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * One episode of a drama, with the drama's own fields. [viewMode] "charge" marks a charged episode;
 * its [url] is empty unless [isBuy]. Times in milliseconds.
 */
data class VideoInfo(
    val videoId: String = "",
    val subEpisodeVideoId: String = "",
    val name: String = "",
    val dramaNameCn: String = "",
    val dramaSubsetNameCn: String = "",
    val desc: String = "",
    val poster: String = "",
    val url: String = "",
    val shareUrl: String = "",
    val index: Int = 0,
    val totalCount: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val duration: Int = 0,
    val isLandscapeVideo: Boolean = false,
    val viewMode: String = "",
    val isBuy: Boolean = false,
    var liked: Boolean = false,
    var likeCount: Int = 0,
    var currentPlayProgress: Long = 0
) : Parcelable {
    override fun describeContents() = 0

    // Parcelled as its JSON.
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    companion object CREATOR : Parcelable.Creator<VideoInfo> {
        override fun createFromParcel(source: Parcel): VideoInfo = Gson().fromJson(source.readString(), VideoInfo::class.java)
        override fun newArray(size: Int) = arrayOfNulls<VideoInfo>(size)
    }
}

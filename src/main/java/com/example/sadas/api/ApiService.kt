package com.example.sadas.api

import com.example.sadas.api.domain.FeedBackHistoryItem
import com.example.sadas.api.domain.HelpItemData
import com.example.sadas.api.domain.HelpTitleData
import com.example.sadas.api.domain.UploadApiData
import com.example.sadas.entity.VideoInfo
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The back-end's endpoints; each answers in the [ApiResponse] envelope. */
interface ApiService {

    // help and feedback
    @GET("help/categories")
    suspend fun getHelpCenterData(): ApiResponse<List<HelpTitleData>>

    @GET("help/questions")
    suspend fun getHelpListById(@Query("typeId") helpTypeId: Int): ApiResponse<List<HelpItemData>>

    @Multipart
    @POST("upload/image")
    suspend fun uploadImage(@Part file: MultipartBody.Part): ApiResponse<UploadApiData>

    @FormUrlEncoded
    @POST("feedback/submit")
    suspend fun submitFeedback(
        @Field("content") content: String,
        @Field("images") images: String,
        @Field("contact") contact: String
    ): ApiResponse<Any>

    @GET("feedback/history")
    suspend fun getFeedbackHistory(): ApiResponse<List<FeedBackHistoryItem>>

    // drama
    @GET("drama/detail")
    suspend fun getShortVideoSubEpisodeList(@Query("videoId") videoId: String): ApiResponse<List<VideoInfo>>

    @FormUrlEncoded
    @POST("drama/history")
    suspend fun uploadShortVideoPlayHistory(
        @Field("videoId") videoId: String,
        @Field("subEpisodeVideoId") subEpisodeVideoId: String,
        @Field("progress") progress: Int
    ): ApiResponse<Any>

    @FormUrlEncoded
    @POST("drama/play_count")
    suspend fun addDramaPlayCount(
        @Field("videoId") videoId: String,
        @Field("subEpisodeVideoId") subEpisodeVideoId: String
    ): ApiResponse<Any>

    @FormUrlEncoded
    @POST("drama/like")
    suspend fun likeShortVideo(
        @Field("videoId") videoId: String,
        @Field("subEpisodeVideoId") subEpisodeVideoId: String,
        @Field("like") like: Boolean
    ): ApiResponse<Any>
}

package com.example.sadas.api

import com.example.sadas.api.domain.AdTipsData
import com.example.sadas.api.domain.AlbumDetail
import com.example.sadas.api.domain.AlbumPlayInfo
import com.example.sadas.api.domain.AudioCommentData
import com.example.sadas.api.domain.AudioLikeData
import com.example.sadas.api.domain.FeedBackHistoryItem
import com.example.sadas.api.domain.HelpItemData
import com.example.sadas.api.domain.HelpTitleData
import com.example.sadas.api.domain.MediaSubEpisodeDetail
import com.example.sadas.api.domain.UploadApiData
import com.example.sadas.entity.MediaInfo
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

    // audio books
    @GET("audio/album/playInfo")
    suspend fun getAlbumPlayInfo(@Query("mediaId") mediaId: String): ApiResponse<AlbumPlayInfo>

    @GET("audio/album/detail")
    suspend fun getAlbumDetail(@Query("mediaId") mediaId: String): ApiResponse<AlbumDetail>

    @GET("audio/episode/detail")
    suspend fun getMediaSubEpisodeDetail(@Query("mediaId") mediaId: String, @Query("subEpisodeId") subEpisodeId: String): ApiResponse<MediaSubEpisodeDetail>

    @GET("audio/adTips")
    suspend fun getAdTips(@Query("mediaId") mediaId: String): ApiResponse<AdTipsData>

    @GET("ad/switch")
    suspend fun adSwitch(@Query("type") type: Int, @Query("scene") scene: Int, @Query("consume") consume: Boolean): ApiResponse<Boolean>

    @GET("audio/comment/list")
    suspend fun getAudioCommentList(@Query("mediaId") mediaId: String, @Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<List<AudioCommentData>>

    @FormUrlEncoded
    @POST("audio/comment/publish")
    suspend fun publishComment(@Field("mediaId") mediaId: String, @Field("content") content: String): ApiResponse<Any>

    @FormUrlEncoded
    @POST("audio/episode/like")
    suspend fun likeSubEpisode(@Field("mediaId") mediaId: String, @Field("subEpisodeId") subEpisodeId: String, @Field("like") like: Boolean): ApiResponse<AudioLikeData>

    @FormUrlEncoded
    @POST("audio/album/collect")
    suspend fun collectAlbum(@Field("mediaId") mediaId: String, @Field("collect") collect: Boolean): ApiResponse<Boolean>

    @FormUrlEncoded
    @POST("audio/episode/play")
    suspend fun addPlayCount(@Field("mediaId") mediaId: String, @Field("subEpisodeId") subEpisodeId: String): ApiResponse<Long>

    @FormUrlEncoded
    @POST("audio/history/save")
    suspend fun saveAudioHistory(@Field("mediaId") mediaId: String, @Field("subEpisodeId") subEpisodeId: String, @Field("playTime") playTime: Long): ApiResponse<Any>

    @GET("audio/shelf")
    suspend fun getAudioShelf(@Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<List<MediaInfo>>

    @FormUrlEncoded
    @POST("audio/shelf/delete")
    suspend fun deleteAudioShelf(@Field("ids") ids: String): ApiResponse<Any>
}

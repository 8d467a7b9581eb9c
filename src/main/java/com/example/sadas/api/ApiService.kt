package com.example.sadas.api

import com.example.sadas.api.domain.FeedBackHistoryItem
import com.example.sadas.api.domain.HelpItemData
import com.example.sadas.api.domain.HelpTitleData
import com.example.sadas.api.domain.UploadApiData
import com.example.sadas.api.domain.ExchangePageData
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.api.domain.NewUserWelfareApiData
import com.example.sadas.api.domain.OrderApiData
import com.example.sadas.api.domain.TaskCurNodeInfo
import com.example.sadas.api.domain.TaskResultInfo
import com.example.sadas.api.domain.TaskWelfarePageData
import com.example.sadas.entity.VipPackageInfo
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

    // login, tasks, exchange and VIP
    @FormUrlEncoded
    @POST("user/quickLogin")
    suspend fun quickLogin(
        @Field("token") token: String,
        @Field("opToken") opToken: String,
        @Field("operator") operator: String
    ): ApiResponse<LoginApiData>

    @FormUrlEncoded
    @POST("user/sendCode")
    suspend fun sendLoginCode(@Field("phone") phone: String): ApiResponse<Any>

    @FormUrlEncoded
    @POST("user/codeLogin")
    suspend fun codeLogin(@Field("phone") phone: String, @Field("code") code: String): ApiResponse<LoginApiData>

    @GET("user/guide")
    suspend fun getUserGuide(): ApiResponse<NewUserWelfareApiData>

    /** Moves this device's guest data to the user of [token]. */
    @FormUrlEncoded
    @POST("user/mergeHistory")
    suspend fun mergeHistory(@Field("token") token: String): ApiResponse<Any>

    @GET("task/page")
    suspend fun getTaskWelfarePage(): ApiResponse<TaskWelfarePageData>

    @POST("task/sign")
    suspend fun doSign(): ApiResponse<TaskResultInfo>

    /** Flips the daily sign-in reminder; answers the new state. */
    @POST("task/remind")
    suspend fun switchSignRemind(): ApiResponse<Boolean>

    /** 4 album, 5 drama, 6 novel. */
    @GET("task/recommend")
    suspend fun getRecommendResId(@Query("type") type: Int): ApiResponse<String>

    @POST("task/share")
    suspend fun reportShare(): ApiResponse<Int>

    /** One more minute of listening (4), watching (5) or reading (6). */
    @FormUrlEncoded
    @POST("task/reportTime")
    suspend fun reportTaskTime(@Field("type") type: Int): ApiResponse<TaskResultInfo>

    @GET("task/nextNode")
    suspend fun getNextNode(@Query("type") type: Int): ApiResponse<TaskCurNodeInfo>

    @GET("task/exchangePage")
    suspend fun getExchangePage(): ApiResponse<ExchangePageData>

    @FormUrlEncoded
    @POST("task/exchangeVip")
    suspend fun exchangeVip(@Field("days") days: Int): ApiResponse<Any>

    @GET("vip/packages")
    suspend fun getVipPackages(): ApiResponse<List<VipPackageInfo>>

    /** [payFor] "1": a VIP package. */
    @FormUrlEncoded
    @POST("vip/order")
    suspend fun createOrder(@Field("packageId") packageId: Int, @Field("payFor") payFor: String): ApiResponse<OrderApiData>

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

/*
 * Declares the Retrofit endpoints for help, feedback, login, tasks, VIP, dramas, audio books, home
 * cards, novels, search, messages and history. Each is a suspend function that returns the
 * ApiResponse envelope; the callers shown here unwrap it with apiData(), which throws ApiException
 * on a code other than 200. GET methods send their @Query values in the URL, @FormUrlEncoded POSTs
 * send @Field values as a form body, and uploadImage sends one multipart part.
 */
package com.example.sadas.api

import com.example.sadas.a_novel.entity.NovelChapter
import com.example.sadas.a_novel.entity.NovelShelfEntity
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
import com.example.sadas.api.domain.ExchangePageData
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.api.domain.NewUserWelfareApiData
import com.example.sadas.api.domain.OrderApiData
import com.example.sadas.api.domain.TaskCurNodeInfo
import com.example.sadas.api.domain.TaskResultInfo
import com.example.sadas.api.domain.TaskWelfarePageData
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.entity.VideoInfo
import com.example.sadas.entity.MediaInfo
import com.example.sadas.entity.MediaTypeData
import com.example.sadas.brvah.provider.TemplateBase
import com.example.sadas.brvah.provider.TemplateTopRank
import com.example.sadas.entity.MessageInfo
import com.example.sadas.api.domain.HistoryInfo
import com.example.sadas.api.domain.PayRecordInfo
import com.example.sadas.api.domain.UnreadState
import com.example.sadas.api.domain.UserInfo
import com.example.sadas.api.domain.VersionInfo
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import com.example.sadas.search.bean.SearchRankEntity
import com.example.sadas.search.bean.SearchWordsEntity
import com.example.sadas.home.entity.HomeFragmentTabData
import com.example.sadas.home.entity.HomeTipDialogData
import com.example.sadas.ui.daily_share.DailyShareInfo

/** The back-end's endpoints; each answers in the [ApiResponse] envelope. */
interface ApiService {

    // help and feedback
    @GET("help/categories")
    suspend fun getHelpCenterData(): ApiResponse<List<HelpTitleData>>

    /**
     * typeId goes in the query string, e.g. help/questions?typeId=3.
     */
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

    /**
     * No parameters; the server decides whose history to return.
     */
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

    /**
     * Only sends the code; codeLogin must then pass the same phone with the received code.
     */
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

    /**
     * A POST with no parameters, so the request body is empty.
     */
    @POST("task/sign")
    suspend fun doSign(): ApiResponse<TaskResultInfo>

    /** Flips the daily sign-in reminder; answers the new state. */
    @POST("task/remind")
    suspend fun switchSignRemind(): ApiResponse<Boolean>

    /** 4 album, 5 drama, 6 novel. */
    @GET("task/recommend")
    suspend fun getRecommendResId(@Query("type") type: Int): ApiResponse<String>

    /**
     * Carries no parameters and answers a bare Int.
     */
    @POST("task/share")
    suspend fun reportShare(): ApiResponse<Int>

    /** One more minute of listening (4), watching (5) or reading (6). */
    @FormUrlEncoded
    @POST("task/reportTime")
    suspend fun reportTaskTime(@Field("type") type: Int): ApiResponse<TaskResultInfo>

    /**
     * type goes in the query string; the answer is one TaskCurNodeInfo.
     */
    @GET("task/nextNode")
    suspend fun getNextNode(@Query("type") type: Int): ApiResponse<TaskCurNodeInfo>

    @GET("task/exchangePage")
    suspend fun getExchangePage(): ApiResponse<ExchangePageData>

    /**
     * days is sent as a form field.
     */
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

    /**
     * progress is an Int that ShortVideoPlayViewModel passes through unchanged; a failed upload is
     * dropped there.
     */
    @FormUrlEncoded
    @POST("drama/history")
    suspend fun uploadShortVideoPlayHistory(
        @Field("videoId") videoId: String,
        @Field("subEpisodeVideoId") subEpisodeVideoId: String,
        @Field("progress") progress: Int
    ): ApiResponse<Any>

    /**
     * ShortVideoPlayViewModel ignores both the answer and any failure.
     */
    @FormUrlEncoded
    @POST("drama/play_count")
    suspend fun addDramaPlayCount(
        @Field("videoId") videoId: String,
        @Field("subEpisodeVideoId") subEpisodeVideoId: String
    ): ApiResponse<Any>

    /**
     * The Boolean goes into the form as "true" or "false".
     */
    @FormUrlEncoded
    @POST("drama/like")
    suspend fun likeShortVideo(
        @Field("videoId") videoId: String,
        @Field("subEpisodeVideoId") subEpisodeVideoId: String,
        @Field("like") like: Boolean
    ): ApiResponse<Any>

    // audio books
    @GET("audio/album/playInfo")
    suspend fun getAlbumPlayInfo(@Query("mediaId") mediaId: String): ApiResponse<AlbumPlayInfo>

    /**
     * mediaId is sent in the query string.
     */
    @GET("audio/album/detail")
    suspend fun getAlbumDetail(@Query("mediaId") mediaId: String): ApiResponse<AlbumDetail>

    /**
     * Both ids are needed to pick one episode of an album.
     */
    @GET("audio/episode/detail")
    suspend fun getMediaSubEpisodeDetail(@Query("mediaId") mediaId: String, @Query("subEpisodeId") subEpisodeId: String): ApiResponse<MediaSubEpisodeDetail>

    @GET("audio/adTips")
    suspend fun getAdTips(@Query("mediaId") mediaId: String): ApiResponse<AdTipsData>

    /**
     * Three query values; the answer is a bare Boolean.
     */
    @GET("ad/switch")
    suspend fun adSwitch(@Query("type") type: Int, @Query("scene") scene: Int, @Query("consume") consume: Boolean): ApiResponse<Boolean>

    /**
     * Paged with page and pageSize in the query string.
     */
    @GET("audio/comment/list")
    suspend fun getAudioCommentList(@Query("mediaId") mediaId: String, @Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<List<AudioCommentData>>

    /**
     * mediaId and content go in the form body.
     */
    @FormUrlEncoded
    @POST("audio/comment/publish")
    suspend fun publishComment(@Field("mediaId") mediaId: String, @Field("content") content: String): ApiResponse<Any>

    /**
     * Unlike likeShortVideo, this answers AudioLikeData, not Any.
     */
    @FormUrlEncoded
    @POST("audio/episode/like")
    suspend fun likeSubEpisode(@Field("mediaId") mediaId: String, @Field("subEpisodeId") subEpisodeId: String, @Field("like") like: Boolean): ApiResponse<AudioLikeData>

    /**
     * collect is sent as "true" or "false" and the answer is a Boolean.
     */
    @FormUrlEncoded
    @POST("audio/album/collect")
    suspend fun collectAlbum(@Field("mediaId") mediaId: String, @Field("collect") collect: Boolean): ApiResponse<Boolean>

    /**
     * Answers a Long.
     */
    @FormUrlEncoded
    @POST("audio/episode/play")
    suspend fun addPlayCount(@Field("mediaId") mediaId: String, @Field("subEpisodeId") subEpisodeId: String): ApiResponse<Long>

    /**
     * playTime is a Long, while the drama history sends an Int progress.
     */
    @FormUrlEncoded
    @POST("audio/history/save")
    suspend fun saveAudioHistory(@Field("mediaId") mediaId: String, @Field("subEpisodeId") subEpisodeId: String, @Field("playTime") playTime: Long): ApiResponse<Any>

    /**
     * Paged like the novel shelf, with page and pageSize.
     */
    @GET("audio/shelf")
    suspend fun getAudioShelf(@Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<List<MediaInfo>>

    /**
     * All ids travel in one ids form field.
     */
    @FormUrlEncoded
    @POST("audio/shelf/delete")
    suspend fun deleteAudioShelf(@Field("ids") ids: String): ApiResponse<Any>

    // recommendation cards, novels, categories and ranks
    /** A home tab's templates, then the first [pageSize] of its staggered cards. */
    @GET("home/templates")
    suspend fun getTabTemplates(@Query("tabId") tabId: Int, @Query("pageSize") pageSize: Int): ApiResponse<List<TemplateBase>>

    /**
     * Later pages of the staggered cards; page and pageSize go in the query.
     */
    @GET("home/staggered")
    suspend fun getStaggeredTemplates(@Query("tabId") tabId: Int, @Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<List<TemplateBase>>

    /**
     * NovelViewModel asks page 1 on refresh and then the next page, 20 per page.
     */
    @GET("novel/shelf")
    suspend fun getNovelShelf(@Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<List<NovelShelfEntity>>

    /**
     * One novelId per call.
     */
    @FormUrlEncoded
    @POST("novel/shelf/add")
    suspend fun addNovelShelf(@Field("novelId") novelId: String): ApiResponse<Any>

    /**
     * NovelViewModel sends the ids joined by commas, e.g. "a,b".
     */
    @FormUrlEncoded
    @POST("novel/shelf/delete")
    suspend fun deleteNovelShelf(@Field("ids") ids: String): ApiResponse<Any>

    /** [index] from 1; 0: the chapter where the reader stopped. */
    @GET("novel/chapter")
    suspend fun getNovelChapter(@Query("novelId") novelId: String, @Query("index") index: Int): ApiResponse<NovelChapter>

    /**
     * typeId is a String here, while help typeId is an Int.
     */
    @GET("media/type")
    suspend fun getMediaTypeData(@Query("typeId") typeId: String): ApiResponse<MediaTypeData>

    /**
     * No parameters; answers the rank templates as a list.
     */
    @GET("rank/list")
    suspend fun getRankList(): ApiResponse<List<TemplateTopRank>>

    // search
    /** Page [page] of the [type] (1 albums, 2 dramas, 3 novels; 0 each of them) whose names hold [keyword]. */
    @GET("search/list")
    suspend fun search(@Query("keyword") keyword: String, @Query("type") type: Int, @Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<SearchRankEntity>

    /** [type] 0: all three rank lists. */
    @GET("search/rank")
    suspend fun getSearchRankList(@Query("type") type: Int): ApiResponse<SearchRankEntity>

    /**
     * No parameters.
     */
    @GET("search/hotWords")
    suspend fun getSearchWords(): ApiResponse<SearchWordsEntity>

    // "my" page, message centre, history, version
    @GET("user/info")
    suspend fun getUserInfo(): ApiResponse<UserInfo>

    /** [path]: an uploaded picture (see [uploadImage]). */
    @FormUrlEncoded
    @POST("user/headPic")
    suspend fun modifyHeadPic(@Field("path") path: String): ApiResponse<String>

    /**
     * nickname goes in the form body.
     */
    @FormUrlEncoded
    @POST("user/nickname")
    suspend fun modifyNickname(@Field("nickname") nickname: String): ApiResponse<Any>

    /**
     * No parameters and no paging.
     */
    @GET("user/orders")
    suspend fun getPayRecords(): ApiResponse<List<PayRecordInfo>>

    /**
     * Answers a bare Boolean.
     */
    @GET("user/topRank")
    suspend fun getTopRankSwitch(): ApiResponse<Boolean>

    /** [type]: 1 recommend, 2 interactive, 3 subscribe, 4 system; listing marks them read. */
    @GET("message/list")
    suspend fun getMessageList(@Query("type") type: Int, @Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<List<MessageInfo>>

    /**
     * No parameters; answers one UnreadState.
     */
    @GET("message/unread")
    suspend fun getUnreadState(): ApiResponse<UnreadState>

    /** [type]: 2 albums, 3 dramas, 6 novels. */
    @GET("history/list")
    suspend fun getHistoryList(@Query("type") type: Int, @Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<List<HistoryInfo>>

    /**
     * No parameters.
     */
    @GET("app/version")
    suspend fun getVersionInfo(): ApiResponse<VersionInfo>

    // home
    @GET("home/tabs")
    suspend fun getHomeTabs(): ApiResponse<List<HomeFragmentTabData>>

    /**
     * No parameters.
     */
    @GET("home/tipDialog")
    suspend fun getHomeTipDialog(): ApiResponse<HomeTipDialogData>

    /**
     * No parameters; answers a list of DailyShareInfo.
     */
    @GET("home/dailyShares")
    suspend fun getDailyShares(): ApiResponse<List<DailyShareInfo>>
}

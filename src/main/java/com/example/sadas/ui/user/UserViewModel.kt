/*
 * Serves the user page and the pages it opens. It holds user info, the top-rank switch, VIP
 * packages, pay records and a paged "guess you like" list. The recommend list keeps its own page
 * counter and reports paging through loadMoreStatus. Pay records drive the whole-page loading,
 * empty, not-logged-in and error states. A head-picture change uploads the file, sets the returned
 * path and then calls fetchUserInfo, so userInfo updates after the change.
 */
package com.example.sadas.ui.user

import androidx.lifecycle.MutableLiveData
import com.example.sadas.SadaApplication
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.PayRecordInfo
import com.example.sadas.api.domain.UserInfo
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.TemplateListViewModel.Companion.STAGGERED_PAGE_SIZE
import com.example.sadas.brvah.provider.TemplateBase
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.ext.payByWeChat
import com.example.sadas.loadsir.LoadContentStatus
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.HttpException
import java.io.File

/** The "my" page and the pages it opens: user info, head picture, nickname, VIP packages and orders. */
class UserViewModel : BaseViewModel() {
    val userInfo = MutableLiveData<UserInfo>()
    val needShowTopRank = MutableLiveData<Boolean>()
    val sadaVipPackageInfo = MutableLiveData<List<VipPackageInfo>>()
    val payRecords = MutableLiveData<List<PayRecordInfo>>()
    /** "Guess you like": the recommend tab's staggered cards, page by page. */
    val recommendFirstPageData = MutableLiveData<List<TemplateBase>>()
    val recommendMorePageData = MutableLiveData<List<TemplateBase>>()
    /**
     * The last recommend page loaded successfully.
     */
    private var recommendPage = 1

    fun fetchUserInfo() = launch({ userInfo.value = RetrofitClient.API_SERVICE.getUserInfo().apiData() })

    fun fetchFirstPageRecommendDataList() = loadPage(recommendFirstPageData) {
        // The counter is reset only after the first page arrives, so a failed refresh leaves it
        // unchanged.
        RetrofitClient.API_SERVICE.getStaggeredTemplates(RECOMMEND_TAB_ID, 1, STAGGERED_PAGE_SIZE).apiData().also { recommendPage = 1 }
    }

    fun fetchMorePageRecommendDataList() = launch({
        // Asks for the page after the last good one and advances only on success; for example,
        // after page 1 it requests page 2 and then sets the counter to 2, while a failure keeps 1
        // so the next try asks for 2 again.
        val list = RetrofitClient.API_SERVICE.getStaggeredTemplates(RECOMMEND_TAB_ID, recommendPage + 1, STAGGERED_PAGE_SIZE).apiData()
        recommendPage++
        recommendMorePageData.value = list
        // A page shorter than STAGGERED_PAGE_SIZE ends paging.
        loadMoreStatus.value = if (list.size < STAGGERED_PAGE_SIZE) LoadMoreStatus.End else LoadMoreStatus.Complete
    }, { loadMoreStatus.value = LoadMoreStatus.Fail })

    fun fetchSadaVipPackageInfo() = launch({ sadaVipPackageInfo.value = RetrofitClient.API_SERVICE.getVipPackages().apiData() })

    fun fetchNeedShowTopRank() = launch({ needShowTopRank.value = RetrofitClient.API_SERVICE.getTopRankSwitch().apiData() })

    /** Uploads the picture at [path], makes it the head picture, then reloads the user info. */
    fun fetchModifyHeadPic(path: String) = launch({
        val file = File(path)
        val part = MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("image/*"), file))
        // The upload must finish first, because its returned path becomes the head picture; a null
        // path is sent as an empty string.
        RetrofitClient.API_SERVICE.modifyHeadPic(RetrofitClient.API_SERVICE.uploadImage(part).apiData().path.orEmpty()).apiData()
        fetchUserInfo()
    })

    /** Creates an order of package [packageId] for [payFor] ("1": VIP) and hands it to WeChat Pay; the other marks are not used here. */
    fun fetchCreateOrder(packageId: String, payFor: String, from: String, isRenew: Boolean, subEpisodeId: String, payType: String) = launch({
        // packageId must be numeric, because toInt() throws otherwise.
        SadaApplication.application.payByWeChat(RetrofitClient.API_SERVICE.createOrder(packageId.toInt(), payFor).apiData(), payFor)
    })

    fun fetchModifyNickname(nickname: String, onDone: () -> Unit) = launch({
        RetrofitClient.API_SERVICE.modifyNickname(nickname).apiData()
        onDone()
    })

    fun fetchPayRecords() {
        // The loading state is set before the request starts, so the page is covered at once.
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val list = RetrofitClient.API_SERVICE.getPayRecords().apiData()
            payRecords.value = list
            loadContentStatus.value = if (list.isEmpty()) LoadContentStatus.EMPTY else LoadContentStatus.SUCCESS
        }, { loadContentStatus.value = if (it is HttpException && it.code() == 401) LoadContentStatus.NOT_LOGIN else LoadContentStatus.ERROR })
    }

    companion object {
        private const val RECOMMEND_TAB_ID = 1
    }
}

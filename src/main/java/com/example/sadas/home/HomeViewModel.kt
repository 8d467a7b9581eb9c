package com.example.sadas.home

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.home.entity.HomeFragmentTabData
import com.example.sadas.home.entity.HomeTipDialogData
import com.example.sadas.search.bean.SearchWordsEntity

/** The home page: hot search words, the tabs, the tip bar. */
class HomeViewModel : BaseViewModel() {
    /** The hot words, comma-separated, and their switch interval in seconds. */
    var searchKeyList = ""
    var switchInt = 4
    val searchWords = MutableLiveData<SearchWordsEntity?>()
    val homeFragmentTab = MutableLiveData<List<HomeFragmentTabData>?>()

    fun getSearchWords() = launch({ searchWords.value = RetrofitClient.API_SERVICE.getSearchWords().apiData() }, { searchWords.value = null })

    fun getHomeFragmentTab() = loadPage(homeFragmentTab) { RetrofitClient.API_SERVICE.getHomeTabs().apiData() }

    /** [callback] gets the tip bar's data; nothing on failure. */
    fun getTipDialogApi(callback: (HomeTipDialogData) -> Unit) = launch({ callback(RetrofitClient.API_SERVICE.getHomeTipDialog().apiData()) }, {})
}

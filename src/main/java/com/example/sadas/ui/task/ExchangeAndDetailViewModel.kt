package com.example.sadas.ui.task

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.ExchangePageData
import com.example.sadas.base.BaseViewModel

class ExchangeAndDetailViewModel : BaseViewModel() {
    val taskExchangePageData = MutableLiveData<ExchangePageData>()

    fun getExchangePageData() = loadPage(taskExchangePageData) { RetrofitClient.API_SERVICE.getExchangePage().apiData() }

    /** Reloads the page without covering it. */
    fun refreshExChangePage() = launch({
        taskExchangePageData.value = RetrofitClient.API_SERVICE.getExchangePage().apiData()
    })

    /** A refusal (e.g. too few points) shows the server's reason. */
    fun doExchangeVip(days: Int, success: () -> Unit) = launch({
        RetrofitClient.API_SERVICE.exchangeVip(days).apiData()
        success()
    })
}

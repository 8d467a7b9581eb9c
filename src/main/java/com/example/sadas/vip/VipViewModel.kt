package com.example.sadas.vip

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.OrderApiData
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.loadsir.LoadContentStatus

class VipViewModel : BaseViewModel() {
    val vipPackages = MutableLiveData<List<VipPackageInfo>>()
    val order = MutableLiveData<OrderApiData>()

    fun getVipPackages() {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            vipPackages.value = RetrofitClient.API_SERVICE.getVipPackages().apiData()
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, { loadContentStatus.value = LoadContentStatus.ERROR })
    }

    fun createOrder(packageId: Int) = launch({
        order.value = RetrofitClient.API_SERVICE.createOrder(packageId, "1").apiData()
    })
}

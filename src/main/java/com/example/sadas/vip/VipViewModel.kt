/*
 * Loads VIP packages through loadPage and creates orders through launch, posting results to
 * LiveData that VipActivity observes.
 */
package com.example.sadas.vip

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.OrderApiData
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.VipPackageInfo

class VipViewModel : BaseViewModel() {
    val vipPackages = MutableLiveData<List<VipPackageInfo>>()
    val order = MutableLiveData<OrderApiData>()

    fun getVipPackages() = loadPage(vipPackages) { RetrofitClient.API_SERVICE.getVipPackages().apiData() }

    fun createOrder(packageId: Int) = launch({
        // order is assigned only once the call returns; a thrown error leaves it unchanged.
        order.value = RetrofitClient.API_SERVICE.createOrder(packageId, "1").apiData()
    })
}

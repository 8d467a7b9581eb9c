/*
 * Backs the task and welfare page. It loads the page data through loadPage and exposes sign-in
 * results as LiveData. It also wraps single server calls for the sign-in reminder switch, the
 * recommend resource id and share rewards, each handing its result to a callback.
 */
package com.example.sadas.ui.task

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.TaskResultInfo
import com.example.sadas.api.domain.TaskWelfarePageData
import com.example.sadas.base.BaseViewModel

class TaskWelfareViewModel : BaseViewModel() {
    val taskWelfarePageData = MutableLiveData<TaskWelfarePageData>()
    val signResult = MutableLiveData<TaskResultInfo>()

    fun requestTaskWelfarePageData() = loadPage(taskWelfarePageData) { RetrofitClient.API_SERVICE.getTaskWelfarePage().apiData() }

    /** Today's sign-in; a guest's is refused quietly. */
    fun doSignAction(success: (TaskResultInfo) -> Unit) = launch({
        val result = RetrofitClient.API_SERVICE.doSign().apiData()
        // signResult is set before the callback runs, so observers and the caller both see the
        // same result.
        signResult.value = result
        success(result)
    }, {})

    /** Flips the sign-in reminder on the server. */
    fun settingRemindStatus(success: () -> Unit, error: (Exception) -> Unit) = launch({
        RetrofitClient.API_SERVICE.switchSignRemind().apiData()
        success()
    }, { error(Exception(it)) })

    fun getRecommendResIdBy(type: Int, success: (resId: String) -> Unit) = launch({
        success(RetrofitClient.API_SERVICE.getRecommendResId(type).apiData())
    })

    /**
     * The callback receives the points value returned by the server for the share.
     */
    fun reportShareSuccess(success: (points: Int) -> Unit) = launch({
        success(RetrofitClient.API_SERVICE.reportShare().apiData())
    })
}

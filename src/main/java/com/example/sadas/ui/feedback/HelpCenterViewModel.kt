/*
 * Loads the help categories with their questions, reporting progress through loadContentStatus,
 * and separately loads one category's questions by id.
 */
package com.example.sadas.ui.feedback

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.HelpItemData
import com.example.sadas.api.domain.HelpTitleData
import com.example.sadas.base.BaseViewModel
import com.example.sadas.loadsir.LoadContentStatus

class HelpCenterViewModel : BaseViewModel() {
    /** The help categories, each with its questions. */
    val allDataList = MutableLiveData<List<HelpTitleData>?>()
    /** The questions of the chosen category. */
    val helpList = MutableLiveData<List<HelpItemData>?>()

    /**
     * The list is set before SUCCESS, so the content the page switches to is already filled.
     */
    fun getHelpCenterData() {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            allDataList.value = RetrofitClient.API_SERVICE.getHelpCenterData().apiData()
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        })
    }

    /**
     * Does not touch loadContentStatus, so the page state stays as it is while this runs.
     */
    fun getHelpListById(helpTypeId: Int) {
        launch({
            helpList.value = RetrofitClient.API_SERVICE.getHelpListById(helpTypeId).apiData()
        })
    }
}

package com.example.sadas.base

import com.example.sadas.api.RetrofitClient

/** A view model that asks the server before showing ads. */
open class AdBaseViewModel : BaseViewModel() {

    /** Whether ad [type] may show in [scene]; with [consume] it takes one of the user's free uses (false when none are left). */
    fun adSwitch(type: Int, scene: Int, consume: Boolean = false, callback: (Boolean) -> Unit) {
        launch({ callback(RetrofitClient.API_SERVICE.adSwitch(type, scene, consume).apiData()) })
    }
}

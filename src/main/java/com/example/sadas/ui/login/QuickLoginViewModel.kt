package com.example.sadas.ui.login

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.api.domain.NewUserWelfareApiData
import com.example.sadas.base.BaseViewModel

/** One-tap login and code login (LoginActivity). */
class QuickLoginViewModel : BaseViewModel() {
    val loginResult = MutableLiveData<LoginApiData>()
    val userGuide = MutableLiveData<NewUserWelfareApiData>()
    /** Posted once the server has sent a login code. */
    val codeSent = MutableLiveData<Boolean>()

    fun getUserGuide() = launch({ userGuide.value = RetrofitClient.API_SERVICE.getUserGuide().apiData() }, {})

    /** The server reads the number behind the SDK's [token]; a refusal runs [onFail]. */
    fun fetchVerifyQuickLogin(token: String, opToken: String, operator: String, onFail: () -> Unit) {
        changeLoadingShow(true)
        launch({
            val data = RetrofitClient.API_SERVICE.quickLogin(token, opToken, operator).apiData()
            changeLoadingShow(false)
            loginResult.value = data
        }, {
            changeLoadingShow(false)
            onFail()
        })
    }

    /** This back-end keeps no WeChat accounts, so a WeChat login hands over to the code login. */
    fun fetchWechatLogin(accessToken: String, callback: () -> Unit) = callback()

    /** Moves the guest's data to the new login; [onComplete] runs whether or not that worked. */
    fun mergeHistory(onComplete: () -> Unit) = launch({
        runCatching { RetrofitClient.API_SERVICE.mergeHistory(loginResult.value?.token.orEmpty()).apiData() }
        onComplete()
    })

    fun sendLoginCode(phone: String) = launch({
        RetrofitClient.API_SERVICE.sendLoginCode(phone).apiData()
        codeSent.value = true
    })

    fun fetchCodeLogin(phone: String, code: String) = launch({
        loginResult.value = RetrofitClient.API_SERVICE.codeLogin(phone, code).apiData()
    })
}

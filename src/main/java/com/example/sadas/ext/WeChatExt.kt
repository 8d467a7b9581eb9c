package com.example.sadas.ext

import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.IWXAPI

/** Opens the app's customer-service chat in WeChat; without WeChat the user is told so. */
fun requestWeChatCustomerService(api: IWXAPI) {
    val context = SadaApplication.application
    if (!api.isWXAppInstalled) {
        context.showToast(R.string.wechat_not_installed_text)
        return
    }
    api.sendReq(WXOpenCustomerServiceChat.Req().apply {
        corpId = context.getString(R.string.wx_corp_id)
        url = context.getString(R.string.wx_customer_service_url)
    })
}

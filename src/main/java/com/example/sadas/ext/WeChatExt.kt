package com.example.sadas.ext

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

/** false, after telling the user, when WeChat is not installed. */
private fun IWXAPI.checkInstalled(): Boolean {
    if (isWXAppInstalled) return true
    SadaApplication.application.showToast(R.string.wechat_not_installed_text)
    return false
}

/** Opens the app's customer-service chat in WeChat. */
fun requestWeChatCustomerService(api: IWXAPI) {
    if (!api.checkInstalled()) return
    val context = SadaApplication.application
    api.sendReq(WXOpenCustomerServiceChat.Req().apply {
        corpId = context.getString(R.string.wx_corp_id)
        url = context.getString(R.string.wx_customer_service_url)
    })
}

private fun IWXAPI.sendWebPage(title: String, description: String, url: String, thumb: ByteArray?, toFriend: Boolean): Boolean =
    sendReq(SendMessageToWX.Req().apply {
        transaction = "webpage${System.currentTimeMillis()}"
        message = WXMediaMessage(WXWebpageObject(url)).apply {
            this.title = title
            this.description = description
            thumbData = thumb
        }
        scene = if (toFriend) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
    })

/** Shares a web page to a chat ([isShareFriend]) or to moments, with [thumbUrl] as its picture. */
fun IWXAPI.shareWeb(title: String, desc: String, url: String, thumbUrl: String, isShareFriend: Boolean) {
    if (!checkInstalled()) return
    thread {
        val thumb = runCatching {
            val bitmap = Glide.with(SadaApplication.application).asBitmap().load(thumbUrl).submit(120, 120).get()
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        }.getOrNull()
        sendWebPage(title, desc, url, thumb, isShareFriend)
    }
}

/** Shares the app's page to a chat ([toFriend]) or to moments; [onSent] once WeChat has it. */
fun IWXAPI.shareAppWeb(title: String, description: String, url: String, toFriend: Boolean, onSent: () -> Unit) {
    if (checkInstalled() && sendWebPage(title, description, url, null, toFriend)) onSent()
}

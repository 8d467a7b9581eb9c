package com.example.sadas.ext

import android.app.Activity
import android.content.Context
import android.widget.TextView
import androidx.annotation.StringRes
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.api.domain.OrderApiData
import com.tencent.mm.opensdk.modelpay.PayReq

/** A VIP package's duration, e.g. "30天". */
fun getVipPackageType(type: Int, buyVipDayCount: Int): CharSequence =
    SadaApplication.application.getString(R.string.vip_package_days_text, buyVipDayCount)

/** What a paid order was for ("1": VIP): the payment result's extData, set from the order's payFor. */
fun String.payFor(): String? = ifEmpty { null }

/** Hands [order] (for [payFor]) to WeChat Pay. */
fun Context.payByWeChat(order: OrderApiData, payFor: String) {
    val api = SadaApplication.wxApi
    if (!api.isWXAppInstalled) return showToast(R.string.wechat_not_installed_text)
    api.sendReq(PayReq().apply {
        appId = getString(R.string.wx_app_id)
        partnerId = order.partnerId
        prepayId = order.prepayId
        packageValue = "Sign=WXPay"
        nonceStr = order.nonceStr
        timeStamp = order.timeStamp
        sign = order.sign
        extData = payFor
    })
}

/** The page's title bar (layout_title_bar): [title] and the back button. */
fun Activity.initTitleBar(@StringRes title: Int) {
    findViewById<TextView>(R.id.tvTitle).setText(title)
    findViewById<android.view.View>(R.id.ivBack).singleClick { finish() }
}

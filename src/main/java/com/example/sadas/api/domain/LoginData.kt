package com.example.sadas.api.domain

/** A login: the token for later requests, the user and whether this was the user's first login. */
data class LoginApiData(val token: String = "", val userId: String = "", val isFirstLogin: Boolean? = null)

/** The new-user welfare text, and the picture of its recommendation card. */
data class NewUserWelfareApiData(val text: String? = null, val url: String? = null)

/** A VIP order, unpaid, with what WeChat Pay needs. */
data class OrderApiData(
    val orderId: String = "", val partnerId: String = "", val prepayId: String = "",
    val nonceStr: String = "", val timeStamp: String = "", val sign: String = ""
)

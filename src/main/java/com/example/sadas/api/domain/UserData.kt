package com.example.sadas.api.domain

/** The logged-in user as the "my" page shows it; [memberExpireTime] as yyyy-MM-dd. */
data class UserInfo(
    val isMember: Boolean = false,
    val headPicUrl: String? = null,
    val nickname: String? = null,
    val memberExpireTime: String? = null
)

/** Which message types hold unread messages, and whether a feedback reply is unread. */
data class UnreadState(
    val system: Boolean? = null,
    val subscribe: Boolean? = null,
    val recommend: Boolean? = null,
    val interact: Boolean? = null,
    val feedback: Boolean = false
)

/** An order of the user (a VIP package). */
data class PayRecordInfo(val orderId: String = "", val name: String? = null, val money: String? = null, val createTime: String? = null)

/** The app's latest version on the server. */
data class VersionInfo(val versionCode: Int = 0, val versionName: String = "", val content: String? = null, val url: String = "")

/** A played album or drama, or a read novel: [index] is the episode or chapter reached, [subId] its id. */
data class HistoryInfo(
    val id: String = "",
    val name: String = "",
    val imageUrl: String? = null,
    val subId: String? = null,
    val index: Int = 0,
    val progress: Long = 0
)

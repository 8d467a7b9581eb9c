package com.example.sadas.home.entity

/** A home tab: [id] 1 有声书, 2 小说, 3 发现, 4 短剧, 5 每日分享; [default] is selected first. */
data class HomeFragmentTabData(val id: Int = 0, val default: Boolean = false)

/** The home tip bar: the login text for guests, the renewal text for members with [remainDay] days left, else the VIP offer of package [vipPackId]. */
data class HomeTipDialogData(
    val isMember: Boolean = false,
    val remainDay: Int = 0,
    val renewVipText: String = "",
    val payVipTipText: String = "",
    val vipPackId: Int = -1,
    val loginTipText: String = ""
)

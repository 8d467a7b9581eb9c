package com.example.sadas.entity

/** A VIP package for sale; [type] -1 has no duration. */
data class VipPackageInfo(
    val id: Int = 0,
    val money: String? = null,
    val name: String? = null,
    val type: Int = 0,
    val buyVipDayCount: Int = 0,
    val discountInTime: Boolean = false,
    val perDayMoney: String = "",
    val isEveryday: Boolean = false
)

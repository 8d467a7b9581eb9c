package com.example.sadas.ext

import java.util.Calendar

/** true when this time (epoch ms) falls before today; 0 (never) counts as earlier. */
fun Long.isYesterdayOrEarlier(): Boolean {
    val startOfToday = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    return this < startOfToday
}

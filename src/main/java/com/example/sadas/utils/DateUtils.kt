package com.example.sadas.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** Days from this time's day (epoch ms) to today: 0 today, 1 yesterday, negative in the future. */
private fun Long.daysAgo(): Int {
    fun day(ms: Long) = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 12)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    return Math.round((day(System.currentTimeMillis()) - day(this)) / 86_400_000.0).toInt()
}

fun Long.isToday() = daysAgo() == 0

fun Long.isYesterday() = daysAgo() == 1

/** Exactly the day before yesterday. */
fun Long.isBeforeYesterday() = daysAgo() == 2

fun Long.isThisYear() = Calendar.getInstance().apply { timeInMillis = this@isThisYear }.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)

fun Long.getMD(): String = SimpleDateFormat("MM-dd").format(Date(this))

fun Long.getYMD(): String = SimpleDateFormat("yyyy-MM-dd").format(Date(this))

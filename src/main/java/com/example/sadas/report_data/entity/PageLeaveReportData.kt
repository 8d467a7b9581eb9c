package com.example.sadas.report_data.entity

/** A page visit, reported when the page is left; times are epoch milliseconds. */
data class PageLeaveReportData(
    val pageId: String,
    val pageName: String,
    val startTime: String,
    val endTime: String,
    val fromPageId: String,
    val fromEventId: String,
    val fromVideoId: String,
    val fromAudioId: String
)

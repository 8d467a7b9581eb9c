package com.example.sadas.report_data.entity

/** A tap on a play page: [type] is "album" or "drama". */
data class PlayPageClickReportData(
    val clickType: String,
    val type: String,
    val targetName: String,
    val episodeName: String,
    val index: String
)

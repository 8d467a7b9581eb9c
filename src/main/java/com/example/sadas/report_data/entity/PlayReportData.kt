package com.example.sadas.report_data.entity

/** Playback of an episode started; [type] is "album" or "drama". */
data class StartPlayReportData(
    val type: String,
    val name: String,
    val subsetName: String,
    val index: String,
    val isCharge: Boolean,
    val totalCount: String
)

/** Playback of an episode paused or finished after [playTime] ms. */
data class EndPlayReportData(
    val type: String,
    val name: String,
    val subsetName: String,
    val index: String,
    val playTime: String,
    val isCharge: Boolean,
    val isComplete: Boolean,
    val totalCount: String
)

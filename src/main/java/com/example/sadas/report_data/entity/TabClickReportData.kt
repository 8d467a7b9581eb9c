package com.example.sadas.report_data.entity

/** A tap on a home tab. */
data class TabClickReportData(val tabName: String)

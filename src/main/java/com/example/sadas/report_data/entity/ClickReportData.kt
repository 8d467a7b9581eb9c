package com.example.sadas.report_data.entity

/** A tap on a named entry. */
data class ClickReportData(val name: String)

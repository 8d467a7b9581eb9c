package com.example.sadas.report_data.entity

/** A tip bar: [buttonType] "1" tapped, "0" closed. */
data class GuideBarReportData(val name: String, val buttonType: String)

package com.example.sadas.report_data.entity

/** A button of the unlock dialog: [button] 1 watch an ad, 2 buy VIP. */
data class AdButtonReportData(val type: String, val targetName: String, val episodeName: String, val videoIndex: String, val button: String)

package com.example.sadas.report_data

import com.example.sadas.utils.LogHelper

/** Analytics: each page visit and event is recorded in the log. */
object ReportDataHelper {
    private const val TAG = "ReportData"

    fun onPageStart(pageId: String) {
        LogHelper.i(TAG, "pageStart $pageId")
    }

    fun onPageEnd(pageId: String) {
        LogHelper.i(TAG, "pageEnd $pageId")
    }

    fun reportEvent(eventName: String, eventData: Any) {
        LogHelper.i(TAG, "$eventName $eventData")
    }
}

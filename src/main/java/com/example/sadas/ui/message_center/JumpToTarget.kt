/*
 * Routes a tapped item to its destination page and reports the tap before opening anything. The
 * top-level function is the only one that does work. The FragmentActivity extension forwards to it
 * unchanged. A jumpType that matches no branch still reports the event but opens nothing.
 */
package com.example.sadas.ui.message_center

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_novel.ui.ReadActivity
import com.example.sadas.a_short_video.ui.ShortVideoDetailActivity
import com.example.sadas.ext.openBrowserWithUrl
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.ui.task.TaskWelfareActivity
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.vip.VipActivity

/**
 * Opens what a tapped item leads to, by [jumpType] (as the message centre does): its [jumpValue] is
 * the album, drama or novel id, or the page's address. Reports the tap as [eventId] first.
 */
fun jumpToTarget(activity: Activity?, jumpType: String?, jumpValue: String?, pageId: String, media: Any?, eventId: String, reportData: TemplateReportData) {
    ReportDataHelper.reportEvent(eventId, reportData)
    // A null jumpValue becomes an empty string, so every branch receives a non-null value.
    val value = jumpValue.orEmpty()
    when (jumpType) {
        "album" -> PlayActivity.startActivity(activity, value, null, pageId, eventId, value)
        "drama" -> ShortVideoDetailActivity.startActivity(activity, value, fromPageId = pageId, fromEventId = eventId, fromVideoId = value)
        "novel" -> ReadActivity.startActivity(activity, value, sourceReportData = reportData, pageName = pageId, entryFloatScreen = "${reportData.instanceName}_${reportData.position}")
        "inlink" -> WebActivity.startActivity(activity, value, "")
        "outlink" -> activity?.openBrowserWithUrl(value)
        "orderpage" -> VipActivity.startActivity(activity, -1, pageId, null, null, "self", "0", "1")
        "point" -> TaskWelfareActivity.startActivity(activity, false, pageId, eventId, null, null)
    }
}

/**
 * Gives Java callers a distinct name for the receiver form.
 */
@JvmName("jumpToTargetFrom")
fun FragmentActivity?.jumpToTarget(jumpType: String?, jumpValue: String?, pageId: String, media: Any?, eventId: String, reportData: TemplateReportData) =
    jumpToTarget(this, jumpType, jumpValue, pageId, media, eventId, reportData)

/*
 * Builds the recommend tab from a list of card providers, each rendering one kind of card. Type
 * tiles go through openType, which reports the tap and then picks a destination by the type's id.
 * Some ids post a LiveEventBus event that asks the home page to change tabs instead of opening a
 * new page. Cards whose items carry their own jumpType and jumpValue are passed to open.
 */
package com.example.sadas.ui.recommend

import com.example.sadas.base.TemplateTabFragment
import com.example.sadas.brvah.provider.*
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.media_type.MediaTypeActivity
import com.example.sadas.ui.rank.RankActivity
import com.jeremyliao.liveeventbus.LiveEventBus

/** Home tab 1 (有声书): every card type of the recommend page. */
class RecommendFragment : TemplateTabFragment("recommendPage") {
    /**
     * Reports the tap first, so every branch below is counted, including the tab switches.
     */
    private val openType: (MediaTypeInfo, TemplateReportData) -> Unit = { type, reportData ->
        ReportDataHelper.reportEvent("eventClickRecommend", reportData)
        when (type.id) {
            "-10022" -> RankActivity.startActivity(context)
            "-10021" -> LiveEventBus.get("switch_to_home_found_tab", Boolean::class.java).post(true)
            "-10023", "-2" -> LiveEventBus.get("switch_to_home_short_video_tab", Boolean::class.java).post(true)
            else -> MediaTypeActivity.startActivity(context, type.id, pageId, "${reportData.instanceName}_${reportData.position}")
        }
    }

    /**
     * Activity, short-video, novel and video cards call open with the item's own jumpType and
     * jumpValue; the new-user card opens quick login instead.
     */
    override fun providers() = listOf(
        MediaStaggeredProvider(openMedia, pageId, radius = 12f, isRecommendPage = true),
        MediaBannerProvider(pageId, openMedia, showDot = true),
        MediaTypeProvider(pageId, openType),
        MediaTypeGridProvider(pageId, openType),
        MediaActivityProvider({ t, r -> open(t.mMediaInfo.jumpType, t.mMediaInfo.jumpValue, t.mMediaInfo, r) }, pageId),
        MediaTurnProvider(openMedia, 3, "换一换", pageId, showChangeBtn = true),
        MediaSlideRecommendProvider(openMedia, pageId),
        MediaTopRankListProvider(pageId, openMedia),
        ShortVideoSlideRecommendProvider({ v, r -> open(v.jumpType, v.jumpValue, v, r) }, pageId),
        NovelMediaStaggeredProvider({ n, r -> open(n.jumpType, n.jumpValue, n, r) }, pageId, radius = 12f, isRecommendPage = true),
        MediaAlbumRecommendListProvider(pageId, openMedia, showChangeBtn = true),
        MediaFullHorizontalProvider(openMedia, pageId, radius = 8f, isRecommendPage = true),
        VideoMediaHorizontalProvider(pageId, 8f, { v, r -> open(v.jumpType, v.jumpValue, v, r) }),
        MediaNewUserProvider({ QuickLoginActivity.startActivity(context, true) }),
        MediaLatticeProvider(openMedia, 3, pageId),
        MediaNovelListProvider(openMedia, pageId)
    )

    companion object {
        // The tab id is attached with withTab, so use this rather than the constructor.
        fun newInstance(tabId: Int) = RecommendFragment().withTab(tabId)
    }
}

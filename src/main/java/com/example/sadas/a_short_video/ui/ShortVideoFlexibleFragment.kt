/*
 * Sets up the drama tab with two card providers, a slide-recommend row and a horizontal media row
 * with 8f passed in. Both open a clicked card through open with its jumpType and jumpValue.
 */
package com.example.sadas.a_short_video.ui

import com.example.sadas.base.TemplateTabFragment
import com.example.sadas.brvah.provider.ShortVideoSlideRecommendProvider
import com.example.sadas.brvah.provider.VideoMediaHorizontalProvider
import com.example.sadas.entity.VideoMediaInfo
import com.example.sadas.report_data.entity.TemplateReportData

/** Home tab 4 (短剧): the drama cards. */
class ShortVideoFlexibleFragment : TemplateTabFragment("shortVideoPage") {
    /**
     * One lambda shared by both providers, so the two rows open a card the same way.
     */
    private val openVideo: (VideoMediaInfo, TemplateReportData) -> Unit = { v, r -> open(v.jumpType, v.jumpValue, v, r) }

    override fun providers() = listOf(
        ShortVideoSlideRecommendProvider(openVideo, pageId),
        VideoMediaHorizontalProvider(pageId, 8f, openVideo)
    )

    companion object {
        // withTab binds the fragment to the given home tab id.
        fun newInstance(tabId: Int) = ShortVideoFlexibleFragment().withTab(tabId)
    }
}

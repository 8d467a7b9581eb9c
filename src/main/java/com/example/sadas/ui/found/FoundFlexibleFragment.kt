/*
 * Shows one tab of the discovery page as a scrolling list of mixed recommendation templates,
 * loaded through FoundViewModel for the tab id stored in the fragment arguments. initView builds
 * the adapter from a fixed set of item providers. Each provider gets a click callback that either
 * goes through jumpToTarget or opens a media type screen. The first load, the retry action and
 * pull-to-refresh all request the tab content, and initObserver feeds the view model's list,
 * refresh and load-more states back into the adapter and refresh layout. onResume and onPause
 * bracket page-time reporting under PAGE_ID.
 */
package com.example.sadas.ui.found

import android.os.Bundle
import android.view.View
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.MediaActivityProvider
import com.example.sadas.brvah.provider.MediaAlbumRecommendListProvider
import com.example.sadas.brvah.provider.MediaBannerProvider
import com.example.sadas.brvah.provider.MediaLatticeProvider
import com.example.sadas.brvah.provider.MediaSlideRecommendProvider
import com.example.sadas.brvah.provider.MediaTopRankListProvider
import com.example.sadas.brvah.provider.MediaTurnProvider
import com.example.sadas.brvah.provider.MediaTypeGridProvider
import com.example.sadas.brvah.provider.ShortVideoSlideRecommendProvider
import com.example.sadas.brvah.provider.TemplateMediaActivityType
import com.example.sadas.entity.MediaInfo
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.entity.VideoMediaInfo
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.ui.media_type.MediaTypeActivity
import com.example.sadas.ui.message_center.jumpToTarget
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.fragment_found_fiexible.*

class FoundFlexibleFragment : BaseVmFragment<FoundViewModel>() {

    companion object {
        /**
         * Arguments key under which newInstance stores the tab id that initData and the refresh
         * listener read back.
         */
        const val TAB_ID = "tabId"

        /** 页面ID,用于埋点 */
        const val PAGE_ID = "discoveryPage"

        /**
         * The tab id travels in the arguments bundle rather than a field, so it is still present
         * when Android recreates the fragment.
         */
        fun newInstance(tabId: Int): FoundFlexibleFragment {
            val bundle = Bundle()
            bundle.putInt(TAB_ID, tabId)
            return FoundFlexibleFragment().also {
                it.arguments = bundle
            }
        }
    }

    // Assigned in initView; the observers in initObserver call into it, so initView must have run
    // before they deliver data.
    private lateinit var adapter: RecommendListAdapter

    override fun layoutRes() = R.layout.fragment_found_fiexible

    override fun viewModelClass() = FoundViewModel::class.java

    override fun initView() {

        // Activity template items navigate with the jump type and value of their wrapped
        // mMediaInfo, passing the click event name and report data along to jumpToTarget.
        val onClickTemplateMedia: (TemplateMediaActivityType, TemplateReportData) -> Unit =
            { templateMedia, templateReportData ->
                jumpToTarget(
                    activity,
                    templateMedia.mMediaInfo.jumpType,
                    templateMedia.mMediaInfo.jumpValue,
                    PAGE_ID,
                    templateMedia.mMediaInfo,
                    "eventClickRecommend",
                    templateReportData
                )
            }

        val onClickMedia: (MediaInfo, TemplateReportData) -> Unit = { mediaInfo, templateReportData ->
            jumpToTarget(
                activity,
                mediaInfo.jumpType,
                mediaInfo.jumpValue,
                PAGE_ID,
                mediaInfo,
                "eventClickRecommend",
                templateReportData
            )
        }

        // An id of "-2" posts a bus event that switches the home page to its short video tab
        // instead of opening a screen. Any other id opens MediaTypeActivity with a source label
        // such as "grid_3", built from instanceName "grid" and position 3. The click is reported
        // here in both branches.
        val onClickMediaType: (MediaTypeInfo, TemplateReportData) -> Unit = { mediaTypeInfo, templateReportData ->
            if (mediaTypeInfo.id == "-2") {
                // switch to the short video tab of the home page
                LiveEventBus.get("switch_to_home_short_video_tab", Boolean::class.java).post(true)
            } else {
                MediaTypeActivity.startActivity(
                    context,
                    mediaTypeInfo.id,
                    PAGE_ID,
                    "${templateReportData.instanceName}_${templateReportData.position}"
                )
            }

            ReportDataHelper.reportEvent(
                "eventClickRecommend",
                templateReportData
            )
        }

        val onClickShortVideMedia: (VideoMediaInfo, TemplateReportData) -> Unit = { mediaInfo, templateReportData ->
            jumpToTarget(
                activity,
                mediaInfo.jumpType,
                mediaInfo.jumpValue,
                PAGE_ID,
                mediaInfo,
                "eventClickRecommend",
                templateReportData
            )
        }

        // Each provider renders one kind of template in the shared list. Only the banner shows
        // dots, and only the turn and album providers show a change button.
        val itemList = arrayListOf(
            MediaBannerProvider(PAGE_ID, onClickMedia, showDot = true),
            MediaTypeGridProvider(PAGE_ID, onClickMediaType),
            MediaActivityProvider(onClickTemplateMedia, pageId = PAGE_ID),
            MediaLatticeProvider(onClickMedia, 3, PAGE_ID),
            // 换一换
            MediaTurnProvider(onClickMedia, 3, "换一换", PAGE_ID, showChangeBtn = true),
            MediaTopRankListProvider(PAGE_ID, onClickMedia),
            MediaAlbumRecommendListProvider(PAGE_ID, onClickMedia, showChangeBtn = true),
            MediaSlideRecommendProvider(onClickMedia, PAGE_ID),
            ShortVideoSlideRecommendProvider(onClickShortVideMedia, PAGE_ID)
        )

        adapter = RecommendListAdapter(itemList)
        rvRecommendList.adapter = adapter
        rvRecommendList.addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    override fun initData() {
        // Falls back to tab 1 when the argument is missing; false marks this as the first load,
        // while the refresh listener passes true.
        mViewModel.getTabContentList(arguments?.getInt(TAB_ID) ?: 1, false)
    }

    override fun initListener() {
        srlRecommendRefreshLayout.setOnRefreshListener { mViewModel.getTabContentList(arguments?.getInt(TAB_ID) ?: 1, true) }
    }

    override fun onResume() {
        super.onResume()
        ((context as? BaseVmActivity<*>))?.changeStatusBarDarkMode(true)

        // Starts page timing, which onPageEnd in onPause closes.
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The visit event sends pageInTime as the start time and the current time as the end time,
        // both as millisecond strings.
        ReportDataHelper.reportEvent("eventPageVisit", PageLeaveReportData(
            pageId = PAGE_ID,
            pageName = "发现",
            startTime = pageInTime.toString(),
            endTime = System.currentTimeMillis().toString(),
            fromPageId = "mainPage",
            fromEventId = "0",
            fromVideoId = "0",
            fromAudioId = "0"))
    }

    override fun initObserver() {
        mViewModel.recommendTemplateListData.observe(this) {
            adapter.setList(it)
        }

        // true shows the refresh header animation only, and false ends the refresh.
        mViewModel.refreshStatus.observe(this) { start ->
            if (start) {
                srlRecommendRefreshLayout.autoRefreshAnimationOnly()
            } else {
                srlRecommendRefreshLayout.finishRefresh()
            }
        }

        mViewModel.loadMoreStatus.observe(this) {
            adapter.setLoadMoreStatus(it)
        }
    }

    // Loading and error page states are laid over the recommendation list.
    override fun providePageStateContainer(): View = rvRecommendList

    override fun pageStateErrorRetryAction() {
        // Retry simply repeats the first-load request for the same tab.
        initData()
    }

    override fun onPageLoadSuccess() {
        // Pull-to-refresh is turned on once a page load succeeds.
        srlRecommendRefreshLayout.setEnableRefresh(true)
    }
}

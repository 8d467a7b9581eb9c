/*
 * Base fragment for one home tab. Subclasses supply the card providers and may filter cards
 * through shown. The first resume loads the tab through TemplateListViewModel: the first list
 * replaces the adapter's items, later staggered pages are appended, and the refresh state drives
 * the header. Page start and end are reported under pageId on every resume and pause.
 */
package com.example.sadas.base

import android.view.View
import androidx.core.os.bundleOf
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.example.sadas.R
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.TemplateBase
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.ui.message_center.jumpToTarget
import kotlinx.android.synthetic.main.fragment_found_fiexible.*

/** A home tab of recommendation cards (tab [TAB_ID], else 1): refresh, more staggered cards at the end; a card opens its target. */
abstract class TemplateTabFragment(val pageId: String) : BaseVmFragment<TemplateListViewModel>() {
    private lateinit var adapter: RecommendListAdapter
    // Only a null arguments bundle gives 1; a bundle without TAB_ID gives getInt's default, 0.
    private val tabId get() = arguments?.getInt(TAB_ID) ?: 1

    abstract fun providers(): List<BaseItemProvider<out TemplateBase>>

    /** The cards of the server's list that this page shows. */
    open fun shown(list: List<TemplateBase>) = list

    fun open(jumpType: String, jumpValue: String, media: Any, reportData: TemplateReportData) =
        activity.jumpToTarget(jumpType, jumpValue, pageId, media, "eventClickRecommend", reportData)

    val openMedia: (MediaInfo, TemplateReportData) -> Unit = { media, reportData -> open(media.jumpType, media.jumpValue, media, reportData) }

    override fun layoutRes() = R.layout.fragment_found_fiexible

    override fun viewModelClass() = TemplateListViewModel::class.java

    override fun initView() {
        adapter = RecommendListAdapter(providers())
        // The adapter calls this near the list's end. The answer comes back through
        // moreStaggeredRecommendListData and loadMoreStatus.
        adapter.setOnLoadMoreListener { mViewModel.fetchMoreStaggeredRecommendDataList() }
        rvRecommendList.adapter = adapter
        rvRecommendList.addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    override fun initListener() {
        srlRecommendRefreshLayout.setOnRefreshListener { mViewModel.getTabContentList(tabId, true) }
    }

    override fun initObserver() {
        // shown filters both the first list and each appended page.
        mViewModel.recommendTemplateListData.observe(this) { adapter.setList(shown(it)) }
        mViewModel.moreStaggeredRecommendListData.observe(this) { adapter.addData(shown(it)) }
        mViewModel.loadMoreStatus.observe(this) { adapter.setLoadMoreStatus(it) }
        mViewModel.refreshStatus.observe(this) {
            // A true value plays only the header animation, since the load is already running.
            if (it) srlRecommendRefreshLayout.autoRefreshAnimationOnly() else srlRecommendRefreshLayout.finishRefresh()
        }
    }

    override fun initData() = mViewModel.getTabContentList(tabId, false)

    override fun providePageStateContainer(): View = rvRecommendList

    // Retrying repeats a full first load, with the page loading state.
    override fun pageStateErrorRetryAction() = initData()

    override fun onPageLoadSuccess() {
        // Each successful load enables pull-to-refresh.
        srlRecommendRefreshLayout.setEnableRefresh(true)
    }

    override fun onResume() {
        super.onResume()
        ReportDataHelper.onPageStart(pageId)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(pageId)
    }

    companion object {
        const val TAB_ID = "tabId"

        /**
         * Replaces any existing arguments with a bundle holding only the tab id, and returns the
         * same fragment for chaining.
         */
        fun <F : TemplateTabFragment> F.withTab(tabId: Int): F = apply { arguments = bundleOf(TAB_ID to tabId) }
    }
}

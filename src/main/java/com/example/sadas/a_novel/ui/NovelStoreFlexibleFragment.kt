/*
 * Shows one novel-store tab as a pull-to-refresh recommendation list that a view model fills for
 * the tab id stored in the arguments. initView builds an adapter from one provider per template
 * kind, and each provider's clicks either go to jumpToTarget or report an event and open
 * ReadActivity. The initial load and the refresh gesture request tab content, and reaching the
 * list end requests more staggered items. The observers then replace or extend the adapter's list
 * and drive the refresh spinner. Scroll rest is relayed through a main-thread Handler to an
 * optional listener, and onResume and onPause bracket page-visit reporting.
 */
package com.example.sadas.a_novel.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.a_novel.viewmodel.NovelViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.MediaActivityProvider
import com.example.sadas.brvah.provider.MediaAlbumRecommendListProvider
import com.example.sadas.brvah.provider.MediaBannerProvider
import com.example.sadas.brvah.provider.MediaLatticeProvider
import com.example.sadas.brvah.provider.MediaNovelListProvider
import com.example.sadas.brvah.provider.MediaSlideRecommendProvider
import com.example.sadas.brvah.provider.MediaTopRankListProvider
import com.example.sadas.brvah.provider.MediaTurnProvider
import com.example.sadas.brvah.provider.ShortVideoSlideRecommendProvider
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.ui.message_center.jumpToTarget
import kotlinx.android.synthetic.main.fragment_novel_fiexible.*

class NovelStoreFlexibleFragment: BaseVmFragment<NovelViewModel>() {
    companion object {
        const val TAB_ID = "tabId"
        const val PAGE_ID = "novelPage"

        /**
         * The tab id goes into the arguments Bundle, where initData and the refresh listener read
         * it back; the fallback of 2 applies only when arguments is null, since a Bundle without
         * the key makes getInt return 0.
         */
        fun newInstance(tabId: Int): NovelStoreFlexibleFragment {
            val args = Bundle()
            args.putInt(TAB_ID, tabId)
            val fragment = NovelStoreFlexibleFragment()
            fragment.arguments = args
            return fragment
        }
    }
    // Assigned in initView, and the initObserver callbacks dereference it, so a LiveData emission
    // reaching them before initView has run would throw for an uninitialized lateinit.
    private lateinit var adapter: RecommendListAdapter
    // Receives onScrollStop when the list settles; while null, scroll stops are ignored.
    var mOnNovelStoreScrollListener: OnNovelStoreScrollListener? = null

    override fun layoutRes(): Int = R.layout.fragment_novel_fiexible

    override fun viewModelClass(): Class<NovelViewModel> = NovelViewModel::class.java

    override fun initView() {
        // Shared by the providers whose clicks deliver a MediaInfo directly; it forwards that
        // item's jump type and value with this page id and the recommend click event name.
        val onItemClick = fun (mediaInfo: MediaInfo, reportData: TemplateReportData){
            activity.jumpToTarget(mediaInfo.jumpType, mediaInfo.jumpValue, PAGE_ID, mediaInfo, "eventClickRecommend", reportData)
        }
        // The activity and short-video providers get their own lambdas because their click data
        // differs: one wraps the MediaInfo in mMediaInfo, the other is used as the jump source
        // itself.
        adapter = RecommendListAdapter(
            arrayListOf(
                MediaBannerProvider(PAGE_ID, onItemClick, supportVisibilityWatcher = true),
                MediaActivityProvider({ data, reportData ->
                    activity.jumpToTarget(data.mMediaInfo.jumpType, data.mMediaInfo.jumpValue, PAGE_ID, data.mMediaInfo, "eventClickRecommend", reportData)
                }, pageId = PAGE_ID),
                MediaLatticeProvider(onItemClick, 3, PAGE_ID),
                MediaTurnProvider(onItemClick, 3, "换一换", PAGE_ID, supportVisibilityWatcher = true),
                MediaTopRankListProvider(PAGE_ID, onItemClick),
                MediaAlbumRecommendListProvider(PAGE_ID, onItemClick, supportVisibilityWatcher = true),
                MediaSlideRecommendProvider(onItemClick, pageId = PAGE_ID),
                ShortVideoSlideRecommendProvider(
                    { data, reportData ->
                        activity.jumpToTarget(data.jumpType, data.jumpValue, PAGE_ID, data, "eventClickRecommend", reportData)
                    }, pageId = PAGE_ID
                ),
                MediaNovelListProvider(mediaClick = { data, reportData ->
                    ReportDataHelper.reportEvent(
                        "eventClickRecommend", TemplateReportData(
                            sourcePageId = PAGE_ID,
                            sourceLocationName = "小说首页瀑布流",
                            sourceTabId = "2",
                            sourceLocationIndex = reportData.position,
                            templateTypeCn = "novel",
                            resourceName = data.albumNameCn
                        )
                    )
                    ReadActivity.startActivity(context, data.id, pageName = PAGE_ID, entryFloatScreen = "小说首页瀑布流_${reportData.position}", sourceReportData = null)
                }, pageId = PAGE_ID)
            )
        )

        // Results come back through moreStaggeredRecommendListData, whose observer appends them
        // instead of replacing the list.
        adapter.setOnLoadMoreListener {
            mViewModel.fetchMoreStaggeredRecommendDataList()
        }

        rvRecommendList.adapter = adapter

        rvRecommendList.addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    override fun initData() {
        // The refresh listener sends the same tab id with true instead of false.
        mViewModel.getTabContentList(arguments?.getInt(TAB_ID) ?: 2, false)
    }

    override fun initListener() {
        srlRecommendRefreshLayout.setOnRefreshListener {
            mViewModel.getTabContentList(arguments?.getInt(TAB_ID) ?: 2, true)
        }

        // Message what 1 means the list stopped scrolling; posting it to the main queue runs the
        // listener after the current scroll callback returns.
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 1) {
                    mOnNovelStoreScrollListener?.onScrollStop()
                }
            }
        }

        rvRecommendList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Notify the listener once the list has come to rest
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handler.sendEmptyMessage(1)
                } else {
                    // Any non-idle state cancels a stop message that has not been handled yet, so
                    // settling and immediately dragging again produces no onScrollStop.
                    handler.removeMessages(1)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Marks the start of this page for ReportDataHelper; onPause closes it with onPageEnd.
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The visit event carries pageInTime as start and the current epoch milliseconds as end,
        // both as strings, with fixed placeholder source ids.
        ReportDataHelper.reportEvent(
            "eventPageVisit", PageLeaveReportData(
                pageId = PAGE_ID,
                pageName = "小说书城页",
                startTime = pageInTime.toString(),
                endTime = System.currentTimeMillis().toString(),
                fromPageId = "mainPage",
                fromEventId = "0",
                fromVideoId = "0",
                fromAudioId = "0"
            ))
    }

    override fun initObserver() {
        // A true status plays only the refresh animation, without triggering the refresh listener;
        // false stops it.
        mViewModel.refreshStatus.observe(this, Observer {
            if (it) {
                srlRecommendRefreshLayout.autoRefreshAnimationOnly()
            } else {
                srlRecommendRefreshLayout.finishRefresh()
            }
        })

        mViewModel.loadMoreStatus.observe(this, Observer {
            adapter.setLoadMoreStatus(it)
        })

        // A full template list replaces all adapter data, so a refresh discards pages appended by
        // load-more.
        mViewModel.recommendTemplateListData.observe(this, Observer {
            adapter.setList(it)
        })

        mViewModel.moreStaggeredRecommendListData.observe(this, Observer {
            adapter.addData(it)
        })
    }

    // The base class shows loading or error states in the recycler view's place.
    override fun providePageStateContainer(): View? = rvRecommendList

    // Retrying repeats the non-refresh tab load.
    override fun pageStateErrorRetryAction() {
        initData()
    }

    // Pull-to-refresh is switched on here after a load succeeds.
    override fun onPageLoadSuccess() {
        srlRecommendRefreshLayout.setEnableRefresh(true)
    }
}

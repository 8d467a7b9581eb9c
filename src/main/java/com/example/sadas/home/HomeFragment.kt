/*
 * Builds the home screen's tabbed pager from the tab list that HomeViewModel delivers, plus a
 * search bar and a dismissible tip bar. When teenager mode is on or the short-video module is off,
 * it shows a single have-fun page; otherwise it shows one page per tab with id 1 to 5. initView
 * sets up the top area, initData requests search words and tabs, and initObserver turns those
 * LiveData results and LiveEventBus events into calls to initTab, page switches or tip-bar
 * updates. A page-change listener keeps a background pager scrolling in step with the content
 * pager, restyles the tabs and rewrites the shared recommend flag. Each kind of tip (login,
 * membership purchase, renewal) is offered again only once its stored close time is yesterday or
 * earlier.
 */
package com.example.sadas.home

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.example.sadas.R
import com.example.sadas.a_novel.ui.NovelFragment
import com.example.sadas.a_short_video.ui.ShortVideoFlexibleFragment
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.entity.GuideInfo
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getScreenHeight
import com.example.sadas.ext.getScreenWidth
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.isYesterdayOrEarlier
import com.example.sadas.ext.requestWeChatCustomerService
import com.example.sadas.ext.singleClick
import com.example.sadas.ext.textSize
import com.example.sadas.home.entity.HomeFragmentTabData
import com.example.sadas.main.MainActivity
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.ClickReportData
import com.example.sadas.report_data.entity.GuideBarReportData
import com.example.sadas.report_data.entity.TabClickReportData
import com.example.sadas.search.ui.SearchActivity
import com.example.sadas.SadaApplication
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.store.isLogin
import com.example.sadas.store.isUy
import com.example.sadas.store.recommend
import com.example.sadas.ui.daily_share.DailyShareFragment
import com.example.sadas.ui.found.FoundFlexibleFragment
import com.example.sadas.ui.have_fun.HaveFunFragment
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.recommend.RecommendFragment
import com.example.sadas.ui.simple_image.SimpleImageFragment
import com.example.sadas.ui.task.TaskWelfareActivity
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.example.sadas.vip.VipActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.ogaclejapan.smarttablayout.SmartTabLayout
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseVmFragment<HomeViewModel>() {

    // Read from preferences in initView. initTab and every tip method branch on it to pick the
    // simplified single-page layout.
    private var teenagersModelIsOpen = false
    // Holds a daily-share id when anchorToDailyShare is called before lazy loading. An empty
    // string means nothing is pending. The homeFragmentTab observer retries it once tabs are
    // built.
    private var dailyShareId = ""

    // The last non-empty tab list passed to initTab. It stays null until then, and
    // anchorToDailyShare returns early while it is null.
    private var mTabDataList: List<HomeFragmentTabData>? = null

    // These names only serve as map keys in getTargetFragmentPosition. The titles drawn on the
    // tabs come from string resources instead.
    companion object {
        const val NOVEL_FRAGMENT_TARGET = "小说"
        const val FOUNDFLEXIBLE_FRAGMENT_TARGET = "发现"
        const val SHORTVIDEOFIEXIBLE_FRAGMENT_TARGET = "短剧"
        const val DAILYSHARE_FRAGMENT_TARGET = "每日分享"
        const val RECOMMEND_FRAGMENT_TARGET = "有声书"

        fun newInstance() = HomeFragment()
    }

    override fun layoutRes() = R.layout.fragment_home

    override fun viewModelClass() = HomeViewModel::class.java

    // The award animation resource is chosen by isUy. The rest of this method decides whether the
    // top block is shown and anchors the tab strip accordingly.
    override fun initView() {
        ivAward.setAnimation(if (isUy()) {
            R.raw.anim_award_uy
        } else {
            R.raw.anim_award_zh
        })

        teenagersModelIsOpen = getSpValue("teenagers_model_is_open", false)

        // In the simplified mode llTop is gone, so the tab strip's start is pinned to the parent
        // instead of to llTop's end.
        if (teenagersModelIsOpen || !enableShortVideoModule) {
            llTop.visibility = View.GONE
            stlTab.updateLayoutParams<ConstraintLayout.LayoutParams> {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            }
        } else {
            llTop.visibility = View.VISIBLE
            stlTab.updateLayoutParams<ConstraintLayout.LayoutParams> {
                startToEnd = R.id.llTop
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initTab(tabDataList: List<HomeFragmentTabData>?) {
        // A null or empty result leaves any pager built earlier untouched, and mTabDataList keeps
        // its old value.
        if (tabDataList.isNullOrEmpty()) return
        mTabDataList = tabDataList

        // The background pager gets one plain image page per tab (or a single page in the
        // simplified mode). This gives it the same page count to scroll against in onPageScrolled.
        vpTitleBg.adapter = BaseFragmentPagerAdapter(
            childFragmentManager,
            if (teenagersModelIsOpen || !enableShortVideoModule) listOf(SimpleImageFragment.newInstance(R.drawable.bg_tab))
            else tabDataList.run {
                mutableListOf<Fragment>().apply {
                    repeat(this@run.size) {
                        add(SimpleImageFragment.newInstance(R.drawable.bg_tab))
                    }
                }
            })
        // Setting the limit to the tab count keeps every page alive instead of recreating pages
        // while swiping.
        vpTitleBg.offscreenPageLimit = tabDataList.size

        // 记录首页推荐位置
        vpHomeContent.adapter = BaseFragmentPagerAdapter(
            childFragmentManager,
            if (teenagersModelIsOpen || !enableShortVideoModule) {
                // recommend is a shared store flag. It is set here for the initial state and then
                // recomputed on every page selection below.
                recommend = false
                listOf(HaveFunFragment.newInstance())
            } else {
                recommend = true
                tabDataList.run {
                    mutableListOf<Fragment>().apply {
                        // Ids outside 1 to 5 add no page, and the title list below skips the same
                        // ids, so titles stay aligned with pages. Tab-list positions only equal
                        // pager positions while every id is 1 to 5. For example, ids [1, 7, 2]
                        // give two pages but three list entries.
                        for (i in this@run.indices) {
                            when (this@run[i].id) {
                                1 -> add(RecommendFragment.newInstance(this@run[i].id))
                                2 -> add(NovelFragment.newInstance(this@run[i].id))
                                3 -> add(FoundFlexibleFragment.newInstance(this@run[i].id))
                                4 -> add(ShortVideoFlexibleFragment.newInstance(this@run[i].id))
                                5 -> add(DailyShareFragment.newInstance())
                            }
                        }
                    }
                }
            },
            if (teenagersModelIsOpen || !enableShortVideoModule) listOf(getStringCompat(context, R.string.have_fun_text))
            else tabDataList.run {
            mutableListOf<String>().apply {
                for (i in this@run.indices) {
                    when (this@run[i].id) {
                        1 -> add(getStringCompat(context, R.string.sound_book_text))
                        2 -> add(getStringCompat(context, R.string.book_text))
                        3 -> add(getStringCompat(context, R.string.discover_text))
                        4 -> add(getStringCompat(context, R.string.short_video_text))
                        5 -> add(getStringCompat(context, R.string.daily_share_text))
                    }
                }
            }
        }, )
        // As with the background pager, every content page is kept in memory.
        vpHomeContent.offscreenPageLimit = tabDataList.size
        // A tab list delivered again replaces the listeners of the one before.
        vpHomeContent.clearOnPageChangeListeners()
        // SmartTabLayout builds its tab views from the adapter's page titles here. It must run
        // before the getTabAt lookups below.
        stlTab.setViewPager(vpHomeContent)
        // Posted so that layout has finished and the customer-service icon has real screen bounds.
        // Its centre point is handed to MainActivity's guide list, and nothing happens when the
        // host is another activity.
        stlTab.post {
            val bounds = Rect()
            ivCustomerService.getGlobalVisibleRect(bounds)
            (context as? MainActivity)?.addGuideInfo(GuideInfo(0, bounds.centerX(), bounds.centerY()))
        }
        // The novel (id 2) and short-video (id 4) tabs reveal an extra icon. Their tab index is
        // taken from the tab-list position.
        if (!teenagersModelIsOpen && enableShortVideoModule) {
            tabDataList.run {
                for (i in indices) {
                    if (this[i].id == 2) {
                        stlTab.getTabAt(i)?.findViewById<ImageView>(R.id.ivNovel)?.visibility = View.VISIBLE
                    }
                    if (this[i].id == 4) {
                        stlTab.getTabAt(i)?.findViewById<ImageView>(R.id.ivPlayLet)?.visibility = View.VISIBLE
                    }
                }
            }
        }

        // The click index is used directly as an index into tabDataList, whose tabs are shown
        // only outside the simplified mode.
        stlTab.setOnTabClickListener {
            if (enableShortVideoModule && !teenagersModelIsOpen) {
                tabDataList.run {
                    when (this[it].id) {
                        1 -> reportTabClickEvent("有声书")
                        2 -> reportTabClickEvent("小说")
                        3 -> reportTabClickEvent("发现")
                        4 -> reportTabClickEvent("短剧")
                        5 -> reportTabClickEvent("每日一句")
                    }
                }
            }
        }
        // 搜索
        tvSearch.singleClick {
            // Opens search with the word currently shown in the switcher as the query. switchInt
            // holds seconds and is converted to milliseconds.
            SearchActivity.startActivity(
                context,
                textSwitcher.currentText,
                mViewModel.searchKeyList,
                mViewModel.switchInt * 1000L
            )
        }
        // Tapping the rotating text itself opens search with an empty query but the same word list
        // and interval.
        textSwitcher.setOnTextClickListener {
            SearchActivity.startActivity(
                context,
                "",
                mViewModel.searchKeyList,
                mViewModel.switchInt * 1000L
            )
        }
        // This one listener drives the background scroll, tab styling, the recommend flag and the
        // one-time tab-strip scroll. It is also invoked by hand for the simplified layout.
        val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Maps the content pager's absolute scroll offset onto the background pager by the
                // ratio of their page widths, multiplying before dividing to keep integer
                // precision. Example: content width 1080, background width 540, no margins,
                // position 1, offset 540 px gives (1080 + 540) * 540 / 1080 = 810.
                val titleBgScrollX =
                    (position * (vpHomeContent.width + vpHomeContent.pageMargin) + positionOffsetPixels) * (vpTitleBg.width + vpTitleBg.pageMargin) / (vpHomeContent.width + vpHomeContent.pageMargin)
                // Skips redundant scrollTo calls when the offset has not changed between
                // callbacks.
                if (vpTitleBg.scrollX != titleBgScrollX) {
                    vpTitleBg.scrollTo(titleBgScrollX, 0)
                }
            }

            @SuppressLint("ResourceAsColor")
            override fun onPageSelected(position: Int) {
                // 定义状态
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_selected), // 选中状态
                    intArrayOf() // 默认状态
                )
                // Only the first tab id counts as the recommend page, and none while the have-fun
                // page stands alone.
                recommend = !teenagersModelIsOpen && enableShortVideoModule && tabDataList[position].id == 1
                // Posts true on every selection so that subscribers to this key learn that the
                // home tab changed.
                LiveEventBus.get("home_icon_tab_change_state", Boolean::class.java).post(true)
                // 创建颜色数组
                val colors = intArrayOf(
                    getColorCompat(context, R.color.text_color_five),
                    getColorCompat(context, R.color.text_color_forty_eight)
                )

                val indicatorBg = getColorCompat(context, R.color.bg_color_seven)

                //设置客服图标
                ivCustomerService.setImageResource(R.drawable.ic_customer_service_black)

                // Each icon shows its pressed image only when the selected position is where the
                // matching fragment sits. getTargetFragmentPosition falls back to 0, so if that
                // fragment is absent the icon counts as selected on page 0.
                tabDataList.run {
                    for (i in indices) {
                        if (this[i].id == 2) {
                            stlTab.getTabAt(i)?.findViewById<ImageView>(R.id.ivNovel)
                                ?.setImageResource(if (position == getTargetFragmentPosition(
                                        NOVEL_FRAGMENT_TARGET
                                    )
                                ) {
                                    R.drawable.ic_navbar_novel_pre
                                } else {
                                    R.drawable.ic_navbar_novel_nor
                                })
                        }
                        if (this[i].id == 4) {
                            stlTab.getTabAt(i)?.findViewById<ImageView>(R.id.ivPlayLet)
                                ?.setImageResource(if (position == getTargetFragmentPosition(
                                        SHORTVIDEOFIEXIBLE_FRAGMENT_TARGET
                                    )
                                ) {
                                    R.drawable.ic_navbar_playlet_pre
                                } else {
                                    R.drawable.ic_navbar_playlet_nor
                                })
                        }
                    }
                }

                // States are matched in order and the empty default matches anything. It must stay
                // last, or the selected color would never apply.
                val colorStateList = ColorStateList(states, colors)
                tabDataList.run {
                    for (i in indices) {
                        stlTab.getTabAt(i)?.findViewById<TextView>(R.id.tvTab)?.run {
                            setTextColor(colorStateList)
                            // The textSize property sets the size in sp: 17 for the selected tab
                            // and 15 for the others.
                            textSize = if (this.isSelected) {
                                17f
                            } else {
                                15f
                            }
                        }
                    }
                }
                stlTab.setSelectedIndicatorColors(indicatorBg)
                // 首次选中推荐页时滚动标签栏
                scrollRecommend(position)
            }
        }
        // Added after clearOnPageChangeListeners, so a rebuilt tab list leaves exactly this
        // listener on the pager.
        vpHomeContent.addOnPageChangeListener(pageChangeListener)

        if (enableShortVideoModule && !teenagersModelIsOpen) {
            // Page 1 is the fallback. Any tab flagged default then overrides it, and if several
            // are flagged the last one wins.
            vpHomeContent.setCurrentItem(1, false)
            tabDataList.run {
                for (i in indices) {
                    if (this[i].default) {
                        vpHomeContent.setCurrentItem(i, false)
                    }
                }
            }
        } else {
            // 默认选中状态
            pageChangeListener.onPageSelected(0)
        }
    }

    // Both results come back through the searchWords and homeFragmentTab LiveData observed in
    // initObserver.
    override fun initData() {
        mViewModel.getSearchWords()
        mViewModel.getHomeFragmentTab()
    }

    // Retrying after a page error repeats both requests, which rebuilds the tabs through the
    // observer.
    override fun pageStateErrorRetryAction() {
        super.pageStateErrorRetryAction()
        initData()
    }

    override fun providePageStateContainer(): View = vpHomeContent

    override fun initListener() {
        // Reports the click before opening the task-welfare screen with source "mainPage".
        ivAward.singleClick {
            ReportDataHelper.reportEvent("eventClick", ClickReportData("积分任务"))
            TaskWelfareActivity.startActivity(context, false, "mainPage")
        }
        // Reports the click, then requests customer service through the application's shared wxApi
        // instance.
        ivCustomerService.singleClick {
            ReportDataHelper.reportEvent("eventClick", ClickReportData("首页帮助与反馈"))
            requestWeChatCustomerService(SadaApplication.wxApi)
        }
    }

    private fun reportTabClickEvent(clickType: String) {
        ReportDataHelper.reportEvent(
            "eventTabClick",
            TabClickReportData(clickType)
        )
    }

    // Rebuilds a class-to-index map from the adapter's fragments on every call. It returns 0 when
    // no such fragment exists. Example: pages [Recommend, Novel, Found] give 1 for the novel key
    // and 0 for the short-video key. The cast is unchecked, so it must only run after initTab has
    // set the adapter.
    private fun getTargetFragmentPosition(targetName: String): Int {
        val fragmentPagerAdapter = vpHomeContent.adapter as BaseFragmentPagerAdapter
        val fragmentPositions = mutableMapOf<String, Int>().apply {
            for (index in fragmentPagerAdapter.fragments.indices) {
                when (fragmentPagerAdapter.fragments[index]) {
                    is RecommendFragment -> put(RECOMMEND_FRAGMENT_TARGET, index)
                    is NovelFragment -> put(NOVEL_FRAGMENT_TARGET, index)
                    is FoundFlexibleFragment -> put(FOUNDFLEXIBLE_FRAGMENT_TARGET, index)
                    is ShortVideoFlexibleFragment -> put(SHORTVIDEOFIEXIBLE_FRAGMENT_TARGET, index)
                    is DailyShareFragment -> put(DAILYSHARE_FRAGMENT_TARGET, index)
                }
            }
        }
        return fragmentPositions[targetName] ?: 0
    }

    //短视频模块关闭或青少年模式开启时隐藏提示条并返回 true
    private fun handleAAndTeenagersModel(): Boolean {
        // Each tip method calls this first, so the simplified mode both hides the bar and stops
        // any further tip work.
        if (teenagersModelIsOpen || !enableShortVideoModule) {
            flTipDialogContainer.visibility = View.GONE
            return true
        } else {
            return false
        }
    }

    // Applies only to logged-in users. Fetched tip data routes members to the renewal tip with
    // their remaining days, and everyone else to the purchase tip with a package id.
    private fun handleVipRenewalOrNonMemberTip() {
        if (handleAAndTeenagersModel()) return
        if (isLogin()) {
            mViewModel.getTipDialogApi {
                if (it.isMember) {
                    handleVipRenewalTip(it.remainDay, it.renewVipText)
                } else {
                    handleNonMemberTip(it.payVipTipText, it.vipPackId)
                }
            }
        }
    }

    // The stored time defaults to 0, so a user who never closed the tip sees it. The time is saved
    // only by the close button; tapping the bar to log in does not suppress the next showing.
    private fun handleLoginWindowTip() {
        if (handleAAndTeenagersModel()) return
        if (getSpValue("login_tip_dialog_time", 0L).isYesterdayOrEarlier()) {
            mViewModel.getTipDialogApi {
                setTipDialogUi(R.drawable.ic_tip_dialog_bg_pink, it.loginTipText, 0, { QuickLoginActivity.startActivity(context, true) }) {
                    putSpValue("login_tip_dialog_time", System.currentTimeMillis())
                }
            }
        } else {
            hideTipDialog()
        }
    }

    // The first tip is chosen by the current login state. Later changes arrive through the bus
    // events subscribed below.
    override fun initObserver() {
        if (isLogin()) {
            handleVipRenewalOrNonMemberTip()
        } else {
            handleLoginWindowTip()
        }
        // Re-runs the membership tip check, which does nothing while logged out.
        LiveEventBus.get("change_window_status", Boolean::class.java).observe(this) {
            handleVipRenewalOrNonMemberTip()
        }

        LiveEventBus.get("hide_window_tip", Boolean::class.java).observe(this) {
            if (isLogin()) {
                hideTipDialog()
            }
        }

        // Logging in removes the tip bar, and logging out offers the login tip again.
        LiveEventBus.get("user_login_state_changed", Boolean::class.java).observe(this) {
            if (isLogin()) {
                hideTipDialog()
            } else {
                handleLoginWindowTip()
            }
        }

        // These four events only switch pages and ignore their payloads. A missing target page
        // falls back to position 0.
        LiveEventBus.get("switch_to_home_found_tab", Boolean::class.java).observe(this) {
            vpHomeContent.setCurrentItem(getTargetFragmentPosition(FOUNDFLEXIBLE_FRAGMENT_TARGET))
        }

        LiveEventBus.get("switch_to_home_short_video_tab", Boolean::class.java).observe(this) {
            vpHomeContent.setCurrentItem(getTargetFragmentPosition(SHORTVIDEOFIEXIBLE_FRAGMENT_TARGET))
        }

        LiveEventBus.get("replace_novel_shelf_from_inside", String::class.java).observe(this) {
            vpHomeContent.setCurrentItem(getTargetFragmentPosition(NOVEL_FRAGMENT_TARGET))
        }

        LiveEventBus.get("replace_media_shelf_from_inside", String::class.java).observe(this) {
            vpHomeContent.setCurrentItem(getTargetFragmentPosition(RECOMMEND_FRAGMENT_TARGET))
        }

        // records is a comma-separated string that is split into the rotating words. switchInt is
        // in seconds. On an empty or null result only the hint is cleared, and the earlier keys
        // and interval stay in the view model.
        mViewModel.searchWords.observe(this) {
            if (it != null && it.records.isNotEmpty()) {
                mViewModel.switchInt = it.switchInt
                mViewModel.searchKeyList = it.records
                textSwitcher.setSwitchInt(it.switchInt * 1000L)
                textSwitcher.setTextSwitcherData(it.records.split(","))
            } else {
                textSwitcher.setHint("")
            }
        }

        // Tabs are built first, so a pending daily-share id can then find its page and jump to it.
        mViewModel.homeFragmentTab.observe(this) {
            initTab(it)
            if (dailyShareId.isNotEmpty()) {
                anchorToDailyShare(dailyShareId)
            }
        }
    }

    // Before lazy loading, this only stores the id for the homeFragmentTab observer. Afterwards it
    // selects the tab with id 5 and forwards the id to that page's fragment, clearing the pending
    // value. Without an id-5 tab nothing happens.
    fun anchorToDailyShare(dailyShareId: String) {
        if(!lazyLoaded) {
            this.dailyShareId = dailyShareId
            return
        }
        val fragmentPagerAdapter = vpHomeContent.adapter as? BaseFragmentPagerAdapter ?: return
        val tabDataList = mTabDataList ?: return
        for (index in tabDataList.indices) {
            if (tabDataList[index].id == 5) {
                this.dailyShareId = ""
                vpHomeContent.setCurrentItem(index, false)
                (fragmentPagerAdapter.getItem(index) as? DailyShareFragment)?.anchorToDailyShare(dailyShareId)
            }
        }
    }

    /**
     * 首次选中推荐页时，将标签栏滚动到该标签的右边缘
     */
    fun scrollRecommend(position: Int) {
        // hasScrolledToRecommend is set only after the page is confirmed to be the recommend page, so selecting
        // other pages does not use up the one-shot scroll.
        if (hasScrolledToRecommend) return
        // The position must exist in the adapter and hold a RecommendFragment, so selecting other
        // pages does not use up the one-shot scroll.
        val fragmentPagerAdapter = vpHomeContent.adapter as? BaseFragmentPagerAdapter ?: return
        if (fragmentPagerAdapter.count <= position || fragmentPagerAdapter.getItem(position) !is RecommendFragment) return
        // Posted so the tab strip has been laid out before tab bounds are read. The flag is set at
        // once, so later selections skip this even before the post runs.
        stlTab.post {
            stlTab.scrollToTabRightEdge(position)
        }
        hasScrolledToRecommend = true
    }

    // One flag per fragment instance; it is never reset, so the scroll happens once per instance.
    var hasScrolledToRecommend = false


    // Shown only when the remaining days are exactly 1, 3 or 7 and the tip was not closed today.
    // For example, 5 days hides the bar.
    private fun handleVipRenewalTip(vipDay: Int, contentText: String) {
        if (handleAAndTeenagersModel()) return
        if (getSpValue("renew_vip_tip_dialog_time", 0L).isYesterdayOrEarlier()) {
            when (vipDay) {
                1, 3, 7 -> {
                    setTipDialogUi(R.drawable.ic_tip_dialog_bg_yellow, contentText, 2, {
                        VipActivity.startActivity(context, -1, "mainPage", null, null, "self", "0", "1")
                    }) {
                        putSpValue("renew_vip_tip_dialog_time", System.currentTimeMillis())
                    }
                }

                else -> {
                    hideTipDialog()
                }
            }
        } else {
            hideTipDialog()
        }
    }

    // The purchase button opens VipActivity with the package id from the tip data, while the
    // renewal button above passes -1.
    private fun handleNonMemberTip(contentText: String, vipPackageId: Int) {
        if (handleAAndTeenagersModel()) return
        if (getSpValue("pay_vip_tip_dialog_time", 0L).isYesterdayOrEarlier()) {
            setTipDialogUi(R.drawable.ic_tip_dialog_bg_pink, contentText, 1, {
                VipActivity.startActivity(context, vipPackageId, "mainPage", null, null, "self", "0", "1")
            }) {
                putSpValue("pay_vip_tip_dialog_time", System.currentTimeMillis())
            }
        } else {
            hideTipDialog()
        }
    }

    // btnType selects the button image (0 login, 1 open VIP, 2 or anything else renewal) and the
    // report name. block runs when the bar is tapped, and close runs after the close button hides
    // it.
    private fun setTipDialogUi(drawableResId: Int, contentText: String, btnType: Int, block: () -> Unit, close: () -> Unit) {
        if (handleAAndTeenagersModel()) return
        flTipDialogContainer.setBackgroundResource(drawableResId)
        tvTipDialogContent.text = contentText
        tvTipDialogContent.textSize(11f, 13f)
        // Button size depends on isUy: 110 × 38.5 dp if true, 80 × 45 dp otherwise.
        ivTipDialogBtn.updateLayoutParams<FrameLayout.LayoutParams> {
            if (isUy()) {
                width = dpToPx(110f).toInt()
                height = dpToPx(38.5f).toInt()
            } else {
                width = dpToPx(80f).toInt()
                height = dpToPx(45f).toInt()
            }
        }
        ivTipDialogBtn.setImageResource(
            when (btnType) {
                0 -> R.drawable.ic_login_now
                1 -> R.drawable.ic_open_vip_now
                2 -> R.drawable.ic_renewal_now
                else -> R.drawable.ic_renewal_now
            }
        )
        if (handleAAndTeenagersModel()) {
            flTipDialogContainer.visibility = View.GONE
        } else {
            flTipDialogContainer.visibility = View.VISIBLE
        }
        // A tap on the bar reports action "1" and the close button reports "0". Only close stores
        // the timestamp through its callback.
        flTipDialogContainer.singleClick {
            block.invoke()
            setTipDialogUiReport(btnType, "1")
        }
        ivCloseDialogTip.singleClick {
            flTipDialogContainer.visibility = View.GONE
            close.invoke()
            setTipDialogUiReport(btnType, "0")
        }
        // Keeps a 335:49 aspect ratio across the screen width minus 20 dp. Example: 1080 px width
        // at density 3 gives (1080 − 60) * 49 / 335 ≈ 149 px. The fallback is 49 dp, and a null
        // context leaves the height unchanged.
        flTipDialogContainer.updateLayoutParams<FrameLayout.LayoutParams> {
            context?.let {
                height = if (getScreenHeight(it) > 0 && getScreenHeight(it) > 0) {
                    (getScreenWidth(it) - dpToPx(20f)) * 49 / 335
                } else {
                    dpToPx(49f)
                }.toInt()
            }
        }
    }

    // Any btnType other than 0 or 1 reports under the expired-membership name, matching the
    // renewal image chosen in setTipDialogUi.
    private fun setTipDialogUiReport(btnType: Int, buttonAction: String) {
        val name = when (btnType) {
            0 -> "登录悬浮条"
            1 -> "购买会员悬浮条"
            else -> "会员过期悬浮条"
        }
        ReportDataHelper.reportEvent(
            "eventGuideBar",
            GuideBarReportData(name, buttonAction)
        )
    }

    private fun hideTipDialog() {
        flTipDialogContainer.visibility = View.GONE
    }

    // SmartTabLayout extends HorizontalScrollView, whose first child holds the tab views. The
    // scroll puts the tab's right edge at the layout's right edge. Example: tab right 900 px,
    // width 720 px gives 180. smoothScrollTo clamps values outside the scrollable range.
    private fun SmartTabLayout.scrollToTabRightEdge(tabIndex: Int) {
        val tabLayout = getChildAt(0) as? ViewGroup // 获取内部的TabLayout
        if (tabLayout != null) {
            val tabView = tabLayout.getChildAt(tabIndex) // 获取指定索引的Tab
            if (tabView != null) {
                val scrollLeft = tabView.right - width // 计算滚动距离
                post {
                    smoothScrollTo(scrollLeft, 0) // 平滑滚动到指定位置
                }
            } else {
                LogHelper.e("SmartTabLayout", "Tab index $tabIndex is out of bounds")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Word rotation runs only while the fragment is resumed. It is started here and stopped in
        // onStop.
        textSwitcher.startFlipping()
    }

    override fun onStop() {
        super.onStop()
        textSwitcher.stopFlipping()
    }
}

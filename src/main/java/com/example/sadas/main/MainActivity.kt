/*
 * Hosts the five main pages in a ViewPager and keeps the bottom tab row in step with it. Tapping a
 * tab selects its page, and selecting a page marks only its own tab. The activity also reacts to
 * two app-wide bus events and opens the home page's daily share when started with its id. It shows
 * each guide bubble at most once, recording a flag per guide id in shared preferences.
 */
package com.example.sadas.main

import android.view.View
import android.view.ViewGroup
import androidx.core.view.forEachIndexed
import androidx.core.view.isVisible
import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.a_audio_book.ui.PlayShelfFragment
import com.example.sadas.a_novel.ui.NovelShelfFragment
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.entity.GuideInfo
import com.example.sadas.ext.singleClick
import com.example.sadas.home.HomeFragment
import com.example.sadas.ui.history.ShortVideoAndSoundBookHistoryFragment
import com.example.sadas.ui.user.UserFragment
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.example.sadas.vip.VipActivity
import com.jeremyliao.liveeventbus.LiveEventBus

/** The host: a bottom bar over the home page, the novel and audio shelves, the history and the "my" page. */
class MainActivity : BaseVmActivity<BaseViewModel>() {
    /**
     * The pager is looked up on every access rather than cached, so it can only be read after the
     * content view is set.
     */
    private val pager get() = findViewById<ViewPager>(R.id.vpMain)

    override fun layoutRes() = R.layout.activity_main

    override fun viewModelClass() = BaseViewModel::class.java

    override fun initView() {
        val pages = listOf(
            HomeFragment.newInstance(),
            NovelShelfFragment.newInstance(),
            PlayShelfFragment.newInstance(),
            ShortVideoAndSoundBookHistoryFragment.newInstance(),
            UserFragment.newInstance()
        )
        // A limit equal to the page count keeps all five pages alive off screen, so none is
        // destroyed when switching tabs.
        pager.offscreenPageLimit = pages.size
        pager.adapter = BaseFragmentPagerAdapter(supportFragmentManager, pages)
        val tabs = findViewById<ViewGroup>(R.id.llMainTab)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = tabs.forEachIndexed { i, tab -> tab.isSelected = i == position }
        })
        // Tabs are matched to pages by child index, so the children of llMainTab must be in the
        // same order as the pages list.
        tabs.forEachIndexed { i, tab -> tab.singleClick { pager.currentItem = i } }
        // onPageSelected does not fire for the initial page 0, so the first tab is marked by hand.
        tabs.getChildAt(0).isSelected = true
    }

    override fun initObserver() {
        LiveEventBus.get("switch_to_vip_tab", Boolean::class.java).observe(this) {
            // Opens the VIP page instead of switching tabs; the Boolean value carried by the event
            // is ignored.
            VipActivity.startActivity(this, -1, PAGE_ID, null, null, "self", "0", "1")
        }
        // The novel shelf's add-book tile: books are found from the home page.
        LiveEventBus.get("replace_novel_shelf", Int::class.javaObjectType).observe(this) { pager.currentItem = 0 }
    }

    override fun initData() {
        // When the activity is started with a daily-share id, control goes to anchorToDailyShare;
        // without one, nothing happens here.
        intent.getStringExtra(DAILY_SHARE_ID_KEY)?.let(::anchorToDailyShare)
    }

    /** Shows the home page's daily share [id]. */
    fun anchorToDailyShare(id: String) {
        // Switches to the home page before asking it to show the share.
        pager.currentItem = 0
        ((pager.adapter as BaseFragmentPagerAdapter).getItem(0) as HomeFragment).anchorToDailyShare(id)
    }

    /** Shows [guideInfo]'s guide once, at its point; a tap hides it. */
    fun addGuideInfo(guideInfo: GuideInfo) {
        // There is one flag per guide id. For example, guide 3 uses guide_display_prefix_key_3, so
        // after its first display that guide never shows again.
        val key = "guide_display_prefix_key_${guideInfo.guideId}"
        if (getSpValue(key, false)) return
        // The flag is saved before the view appears, so the guide counts as seen even if the user
        // never taps it.
        putSpValue(key, true)
        findViewById<View>(R.id.tvGuide).apply {
            // Places the bubble by setting the view's own x and y to the guide's point.
            x = guideInfo.guideViewX.toFloat()
            y = guideInfo.guideViewY.toFloat()
            isVisible = true
            singleClick { isVisible = false }
        }
    }

    companion object {
        private const val PAGE_ID = "mainPage"
        const val DAILY_SHARE_ID_KEY = "daily_share_id"
    }
}


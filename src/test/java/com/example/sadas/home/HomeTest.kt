/*
 * Robolectric tests drive MainActivity's home screen against the local test server and check its
 * tabs, search bar, tip bar, tab-switch events and teenager mode. Expected tab ids and the default
 * tab come from `SadaServer.seed`'s "home" object, read anew on each use. `openMain` must run
 * before any view helper, because every lookup goes through the activity it last stored in `main`.
 * Tests that open the screen several times first change the login state, then call `openMain`
 * again, which replaces `main`.
 */
package com.example.sadas.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.a_novel.ui.NovelFragment
import com.example.sadas.a_short_video.ui.ShortVideoFlexibleFragment
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.main.MainActivity
import com.example.sadas.search.ui.SearchActivity
import com.example.sadas.server.SadaServer
import com.example.sadas.server.Users
import com.example.sadas.startServer
import com.example.sadas.store.saveLoginStore
import com.example.sadas.ui.daily_share.DailyShareFragment
import com.example.sadas.ui.found.FoundFlexibleFragment
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.recommend.RecommendFragment
import com.example.sadas.ui.splash.SplashActivity
import com.example.sadas.ui.task.TaskWelfareActivity
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.view.SearchTextSwitcher
import com.example.sadas.vip.VipActivity
import com.example.sadas.waitUntil
import com.jeremyliao.liveeventbus.LiveEventBus
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.example.sadas.store.recommend
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() = startServer()

    /**
     * Expected title for each tab id; an id outside 1–5 maps to null and fails the title
     * comparison.
     */
    private val names = mapOf(1 to "有声书", 2 to "小说", 3 to "发现", 4 to "短剧", 5 to "每日分享")
    /**
     * A getter, so it reflects edits to the seed. It yields (tab ids in order, default id); for
     * tabs [2,1,3,4,5] and default 1 it gives ([2,1,3,4,5], 1).
     */
    private val serverTabs get() = SadaServer.seed.getAsJsonObject("home").let { h -> h.getAsJsonArray("tabs").map { it.asInt } to h["defaultTab"].asInt }

    /**
     * Set only by `openMain`; the helpers below throw if they run before it.
     */
    private lateinit var main: MainActivity
    private fun <T : View> view(id: Int): T = main.findViewById(id)
    private val pager get() = view<ViewPager>(R.id.vpHomeContent)
    private val tipBar get() = view<View>(R.id.flTipDialogContainer)
    /**
     * One title view per pager page, taken from the tab strip's "tvTab" view; the count comes from
     * the adapter, so the tabs must already be built.
     */
    private fun tabTitles() = (0 until pager.adapter!!.count).map { view<SmartTabLayout>(R.id.stlTab).getTabAt(it).findViewById<TextView>(R.id.tvTab) }

    /** MainActivity (from [intent]) with the home tabs built. */
    private fun openMain(intent: Intent = Intent()): MainActivity {
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The tabs appear only after the home data loads, so `setup()` returning is not enough;
        // waiting for the pager's adapter marks that point.
        waitUntil { main.findViewById<ViewPager>(R.id.vpHomeContent).adapter != null }
        return main
    }

    private fun loginUser(vipDays: Int) {
        // A phone number of "137" plus the last eight digits of `nanoTime`, zero-padded; nanoTime
        // 9123456789 gives "13723456789". It differs between calls, so the logins in one test use
        // different numbers.
        val login = Users.login("137" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0'))
        // Puts the server's token and user id into the app's login store before the next screen
        // opens.
        saveLoginStore(LoginApiData(login.token, login.userId))
        // Only a positive count adds member days; 0 leaves a non-member.
        if (vipDays > 0) Users.byId(login.userId)!!.addVipDays(vipDays)
    }

    /**
     * Advances the main looper's clock so posted and delayed work runs; one second by default.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Consumes the next started intent; `!!` fails the test if nothing was started.
     */
    private fun startedClass() = shadowOf(main).nextStartedActivity.component!!.className

    /** The launcher opens MainActivity, whose home shows the server's tabs in order with the default selected and its cards. */
    @Test
    fun launcherOpensTheHomeWithTheServersTabs() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // MainActivity receives the very intent the splash screen started, not a fresh one.
        openMain(shadowOf(splash).nextStartedActivity)
        val (ids, default) = serverTabs
        assertEquals(ids.map { names[it] }, tabTitles().map { it.text.toString() })
        // The pager starts at the default id's position; with ids [2,1,3,4,5] and default 1 that
        // is item 1.
        assertEquals(ids.indexOf(default), pager.currentItem)
        // Rotates the selected flags so the current tab comes first. With current item 2 and flags
        // [F,F,T,F,F], drop(2)+take(2) gives [T,F,F,F,F], proving exactly one of five tabs, the
        // current one, is selected.
        assertEquals(listOf(true, false, false, false, false), tabTitles().map { it.isSelected }.let { it.drop(pager.currentItem) + it.take(pager.currentItem) })
        // `textSize` is in pixels, so 17sp is converted with the scaled density.
        assertEquals(17f * main.resources.displayMetrics.scaledDensity, tabTitles()[pager.currentItem].textSize)
        val pages = (pager.adapter as BaseFragmentPagerAdapter).fragments.map { it.javaClass }
        assertEquals(ids.map { mapOf(1 to RecommendFragment::class.java, 2 to NovelFragment::class.java, 3 to FoundFlexibleFragment::class.java,
            4 to ShortVideoFlexibleFragment::class.java, 5 to DailyShareFragment::class.java)[it] }, pages)
        // The cast holds only while the default tab is id 1.
        val recommend = (pager.adapter as BaseFragmentPagerAdapter).getItem(pager.currentItem) as RecommendFragment
        // More than ten cards means the recommend list has loaded.
        waitUntil { recommend.requireView().findViewById<RecyclerView>(R.id.rvRecommendList).adapter!!.itemCount > 10 }
    }

    /** The hot words rotate in the search bar; the bar opens the search with the word shown; the award opens the task centre. */
    @Test
    fun hotWordsRotateAndOpenSearch() {
        openMain()
        val switcher = view<SearchTextSwitcher>(R.id.textSwitcher)
        waitUntil { switcher.currentText.isNotEmpty() }
        // The expected words are the view model's comma-separated hot-word list, in its order.
        val words = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().mViewModel.searchKeyList.split(",")
        assertEquals(words[0], switcher.currentText)
        // Four seconds pass, matching the 4000 ms "switchInt" extra checked below, so the switcher
        // has moved to the second word.
        idle(4)
        assertEquals(words[1], switcher.currentText)
        view<View>(R.id.tvSearch).performClick()
        val search = shadowOf(main).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        // The search opens with the word on display, which after the rotation is the second one.
        assertEquals(words[1], search.getStringExtra("searchKey"))
        assertEquals(4000L, search.getLongExtra("switchInt", 0))
        switcher.performClick()
        // Tapping the switcher itself starts a search with an empty key.
        assertEquals("", shadowOf(main).nextStartedActivity.getStringExtra("searchKey"))

        view<View>(R.id.ivAward).performClick()
        assertEquals(TaskWelfareActivity::class.java.name, startedClass())
    }

    /** A guest sees the login bar; a tap opens the quick login, closing hides it for the day. */
    @Test
    fun guestSeesTheLoginBar() {
        openMain()
        waitUntil { tipBar.visibility == View.VISIBLE }
        assertEquals("登录领积分，会员免费听", view<TextView>(R.id.tvTipDialogContent).text)
        tipBar.performClick()
        val login = shadowOf(main).nextStartedActivity
        assertEquals(QuickLoginActivity::class.java.name, login.component!!.className)
        // The quick login is told to open the award page afterwards.
        assertTrue(login.getBooleanExtra("is_start_award_page_key", false))
        view<View>(R.id.ivCloseDialogTip).performClick()
        assertEquals(View.GONE, tipBar.visibility)
        // Closing the bar stores a nonzero time under "login_tip_dialog_time".
        assertNotEquals(0L, getSpValue("login_tip_dialog_time", 0L))
        // A login-state event of `false` does not bring the bar back after it was closed.
        LiveEventBus.get("user_login_state_changed", Boolean::class.javaObjectType).post(false)
        idle()
        assertEquals(View.GONE, tipBar.visibility)
    }

    /** Members with 1, 3 or 7 days left get the renewal bar, other members none, non-members the VIP offer. */
    @Test
    fun memberBarsFollowTheDaysLeft() {
        loginUser(3)
        openMain()
        waitUntil { tipBar.visibility == View.VISIBLE }
        assertEquals("会员还剩3天到期，续费不断档", view<TextView>(R.id.tvTipDialogContent).text)
        tipBar.performClick()
        // The renewal bar passes package id -1.
        assertEquals(-1, shadowOf(main).nextStartedActivity.getIntExtra("vip_package_id_key", 0))

        loginUser(5)
        openMain()
        // There is no change to wait for, so two seconds pass before confirming the bar stayed
        // hidden with five days left.
        idle(2)
        assertEquals(View.GONE, tipBar.visibility)

        loginUser(0)
        openMain()
        waitUntil { tipBar.visibility == View.VISIBLE }
        assertEquals("开通会员，全场畅听畅看", view<TextView>(R.id.tvTipDialogContent).text)
        tipBar.performClick()
        val vip = shadowOf(main).nextStartedActivity
        assertEquals(VipActivity::class.java.name, vip.component!!.className)
        // The non-member offer passes package id 1.
        assertEquals(1, vip.getIntExtra("vip_package_id_key", 0))
    }

    /** Other screens' switch events select their tabs; a daily share given to MainActivity is shown in its tab. */
    @Test
    fun switchEventsAndDailyShareSelectTheirTabs() {
        openMain(Intent().putExtra(MainActivity.DAILY_SHARE_ID_KEY, "2"))
        val ids = serverTabs.first
        // A share id in the intent makes the daily share tab (id 5) current, wherever it sits in
        // the server's order.
        assertEquals(ids.indexOf(5), pager.currentItem)
        val share = (pager.adapter as BaseFragmentPagerAdapter).getItem(pager.currentItem).requireView().findViewById<RecyclerView>(R.id.rvDailyShare)
        waitUntil { share.adapter!!.itemCount == 4 }
        idle()
        // After idling, the share with position 2 is scrolled to the top.
        assertEquals(2, (share.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        // Boolean events select the found (3) and short video (4) tabs; the key doubles as the
        // failure message.
        listOf("switch_to_home_found_tab" to 3, "switch_to_home_short_video_tab" to 4).forEach { (key, id) ->
            LiveEventBus.get(key, Boolean::class.javaObjectType).post(true)
            idle()
            assertEquals(key, ids.indexOf(id), pager.currentItem)
        }
        // String events select tabs 2 and 1.
        listOf("replace_novel_shelf_from_inside" to 2, "replace_media_shelf_from_inside" to 1).forEach { (key, id) ->
            LiveEventBus.get(key, String::class.java).post("")
            idle()
            assertEquals(key, ids.indexOf(id), pager.currentItem)
        }
    }
    /** Teenager mode: one "have fun" page of audio-book cards without VIP flags, no recommend page (even with the recommend tab first), no top bar, no tip bar. */
    @Test
    fun teenagerModeShowsOnlyTheHaveFunPage() {
        // The flag is stored before the screen opens, so the home is built in teenager mode.
        putSpValue("teenagers_model_is_open", true)
        val home = SadaServer.seed.getAsJsonObject("home")
        val tabs = home["tabs"]
        home.add("tabs", JsonArray().apply { add(1) })
        // The seed holds only the recommend tab while the screen builds; `finally` restores the
        // original tabs even if opening fails.
        try { openMain() } finally { home.add("tabs", tabs) }
        // The store's `recommend` flag stays false.
        assertFalse(recommend)
        assertEquals(listOf("好玩"), tabTitles().map { it.text.toString() })
        assertEquals(View.GONE, view<View>(R.id.llTop).visibility)
        val list = (pager.adapter as BaseFragmentPagerAdapter).getItem(0).requireView().findViewById<RecyclerView>(R.id.rvRecommendList)
        waitUntil { list.adapter!!.itemCount > 0 }
        // Every card is type 0, which the test's summary links to cards without VIP flags.
        assertTrue((list.adapter as RecommendListAdapter).data.all { it.type == 0 })
        // Two seconds pass so a late tip bar would have had time to appear.
        idle(2)
        assertEquals(View.GONE, tipBar.visibility)
    }
}

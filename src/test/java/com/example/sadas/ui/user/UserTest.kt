/*
 * Robolectric tests of the app shell and the user-side screens: the bottom tabs, the "my" page
 * header, nickname editing, VIP orders, the pay record, the language switch, the message centre
 * and the history tabs. setUp starts the server and clears PlayManager's current media; tearDown
 * pauses playback. The helper chain works in two steps. started takes the next intent an activity
 * queued and checks its target class. opened then builds that activity from the intent, so it gets
 * the real extras. The pager helpers read the current fragment out of
 * BaseFragmentPagerAdapter.fragments by currentItem.
 */
package com.example.sadas.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.example.sadas.R
import com.example.sadas.a_audio_book.play.PlayManager
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_audio_book.ui.PlayShelfFragment
import com.example.sadas.a_novel.ui.NovelShelfFragment
import com.example.sadas.a_novel.ui.ReadActivity
import com.example.sadas.a_short_video.ui.ShortVideoDetailActivity
import com.example.sadas.allViews
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.api.domain.PayRecordInfo
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.dialog.UpdateDialogFragment
import com.example.sadas.layOut
import com.example.sadas.home.HomeFragment
import com.example.sadas.main.MainActivity
import com.example.sadas.rows
import com.example.sadas.server.AudioRoutes
import com.example.sadas.server.DramaRoutes
import com.example.sadas.server.NovelRoutes
import com.example.sadas.server.SadaServer
import com.example.sadas.server.UserRoutes
import com.example.sadas.server.Users
import com.example.sadas.startServer
import com.example.sadas.store.isLogin
import com.example.sadas.store.saveLoginStore
import com.example.sadas.ui.history.ShortVideoAndSoundBookHistoryFragment
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.message_center.MessageCenterActivity
import com.example.sadas.ui.modify_nickname.ModifyNicknameActivity
import com.example.sadas.ui.pay_record.PayRecordActivity
import com.example.sadas.ui.setting.SettingActivity
import com.example.sadas.ui.splash.SplashActivity
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.example.sadas.vip.VipActivity
import com.example.sadas.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UserTest {
    @Before
    fun setUp() {
        startServer()
        // set(null, null) writes a static field. That value outlives a single test, so clearing it
        // stops one test's media from carrying into the next.
        PlayManager::class.java.getDeclaredField("currentPlayMediaId").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Stops any playback a test started, such as the album in historyOfEachType.
     */
    @After
    fun tearDown() = PlayManager.pause()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun login(vip: Boolean = false): Users.User {
        val login = Users.login("138" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0'))
        // When vip is true, the account gets 30 VIP days before it is stored as logged in.
        val user = Users.byId(login.userId)!!.apply { if (vip) addVipDays(30) }
        saveLoginStore(LoginApiData(login.token, login.userId))
        return user
    }

    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Runs the posted work a click triggers before the test looks at the result.
        idle()
    }

    /**
     * Fails if the next started activity is not of type T.
     */
    private inline fun <reified T : Activity> Activity.started(): Intent =
        shadowOf(this).nextStartedActivity.also { assertEquals(T::class.java.name, it.component!!.className) }

    /**
     * The activity is built from the started intent, so it receives the extras the caller put in.
     */
    private inline fun <reified T : Activity> Activity.opened(): T = Robolectric.buildActivity(T::class.java, started<T>()).setup().get()

    /**
     * Relies on BaseFragmentPagerAdapter keeping its fragments in page order, so currentItem
     * indexes them.
     */
    private val ViewPager.page: Fragment get() = (adapter as BaseFragmentPagerAdapter).fragments[currentItem]

    private fun Fragment.view(id: Int): View = requireView().findViewById(id)
    private fun Fragment.text(id: Int) = (view(id) as TextView).text.toString()

    /** Starts the app at MainActivity and opens the "my" entry. */
    private fun openMine(): Pair<ActivityController<MainActivity>, UserFragment> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The "my" page is the user tab of the main ViewPager.
        controller.get().tap(R.id.tvMainUser)
        val mine = controller.get().findViewById<ViewPager>(R.id.vpMain).page as UserFragment
        // The page is ready once the VIP package info has loaded.
        waitUntil { mine.mViewModel.sadaVipPackageInfo.value != null }
        // The layout pass makes the package and list rows exist for the tests.
        mine.requireView().layOut()
        return controller to mine
    }

    /** The launcher hands over to MainActivity; each bottom entry shows its page. */
    @Test
    fun startShowsEveryEntry() {
        // The launcher finishes at once and hands over to MainActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        val main = splash.opened<MainActivity>()
        val pager = main.findViewById<ViewPager>(R.id.vpMain)
        assertTrue(pager.page is HomeFragment)
        listOf(
            R.id.tvMainNovel to NovelShelfFragment::class, R.id.tvMainSoundBook to PlayShelfFragment::class,
            R.id.tvMainHistory to ShortVideoAndSoundBookHistoryFragment::class, R.id.tvMainUser to UserFragment::class
        ).forEach { (tab, page) ->
            main.tap(tab)
            // The tab must show a page of the expected class, and that page must be resumed, not
            // just attached.
            assertTrue(page.isInstance(pager.page) && pager.page.isResumed)
            // Each tapped tab is also marked selected.
            assertTrue(main.findViewById<View>(tab).isSelected)
        }
    }

    /** Guest header and login; a member's header from the server; guess-you-like pages; settings log out. */
    @Test
    fun headerFollowsLoginAndLogout() {
        val (controller, mine) = openMine()
        val main = controller.get()
        assertEquals("点击登录", mine.text(R.id.tvUserName))
        assertFalse(mine.view(R.id.llVipStateContainer).isVisible)
        mine.view(R.id.ivUserHeadPic).performClick()
        // As a guest, tapping the avatar opens the one-tap login.
        main.started<QuickLoginActivity>()
        val guess = (mine.view(R.id.rvGuessYouLikeList) as RecyclerView).adapter as BaseQuickAdapter<*, *>
        // More than four guess-you-like items must arrive.
        waitUntil { guess.data.size > 4 }

        // The login happens while the page is already open, so the header must update without
        // reopening.
        val user = login(vip = true)
        waitUntil { mine.text(R.id.tvUserName) == user.nickname }
        assertTrue(mine.view(R.id.llVipInvalidDate).isVisible)
        assertFalse(mine.view(R.id.llNotVipInfoContainer).isVisible)
        // The expiry line shows the date part of the server's vipUntil.
        assertEquals("SADA会员${user.vipUntil!!.toLocalDate()}到期", mine.text(R.id.tvVipInvalidDateLeft))

        mine.view(R.id.ivNormalSetting).performClick()
        val setting = main.opened<SettingActivity>()
        // Logging out finishes settings and returns the open "my" page to the guest header and no
        // VIP block.
        setting.tap(R.id.tvLogout)
        assertTrue(setting.isFinishing)
        assertFalse(isLogin())
        assertEquals("点击登录", mine.text(R.id.tvUserName))
        assertFalse(mine.view(R.id.llVipStateContainer).isVisible)
    }

    /** A new nickname is saved; a VIP package makes an unpaid order; a drag past the packages' end opens the VIP page; the pay record lists paid orders only; the language switch restarts through the splash. */
    @Test
    fun nicknameOrderAndLanguage() {
        val user = login()
        val (controller, mine) = openMine()
        val main = controller.get()
        waitUntil { mine.text(R.id.tvUserName) == user.nickname }

        mine.view(R.id.tvUserName).performClick()
        val edit = main.opened<ModifyNicknameActivity>()
        // A blank nickname is not saved and the editor stays open.
        edit.findViewById<EditText>(R.id.etNickname).setText("  ")
        edit.tap(R.id.tvSave)
        assertFalse(edit.isFinishing)
        edit.findViewById<EditText>(R.id.etNickname).setText("草原听友")
        edit.tap(R.id.tvSave)
        waitUntil { edit.isFinishing }
        assertEquals("草原听友", user.nickname)
        waitUntil { mine.text(R.id.tvUserName) == "草原听友" }

        val packages = mine.view(R.id.rvVipPackage) as RecyclerView
        waitUntil { packages.rows.isNotEmpty() }
        packages.rows[0].performClick()
        waitUntil { UserRoutes.orders.any { it.userId == user.id } }
        // Tapping the first package makes one order for this user, with payFor "1".
        assertEquals("1", UserRoutes.orders.single { it.userId == user.id }.payFor)
        // The payment then stops at the toast asking to install WeChat, so the order stays unpaid
        // and the user is not VIP.
        waitUntil { ShadowToast.getTextOfLatestToast() == "请先安装微信" }
        assertFalse(user.isVip)
        // Dragging on toward the end of the scrolled-through package list opens the VIP page.
        packages.scrollBy(10_000, 0)
        // One downTime is shared by both events, so together they make a single gesture.
        val downTime = SystemClock.uptimeMillis()
        // A DOWN at x 600 and a MOVE to x 500, both at y 50, drag 100 px leftward past the list's
        // end. That opens the VIP page.
        listOf(MotionEvent.ACTION_DOWN to 600f, MotionEvent.ACTION_MOVE to 500f).forEach { (action, x) -> packages.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, action, x, 50f, 0)) }
        main.started<VipActivity>()

        // Billing never pays: the test marks the app's order paid itself; a second order stays unpaid.
        val paid = UserRoutes.orders.single { it.userId == user.id }.apply { paid = true }
        // A second order is created straight through the API and left unpaid. The record list must
        // leave it out.
        runBlocking { RetrofitClient.API_SERVICE.createOrder(3, "1").apiData() }
        mine.view(R.id.llUserPayContainer).performClick()
        val records = main.opened<PayRecordActivity>().findViewById<RecyclerView>(R.id.rvPayRecord).adapter as BaseQuickAdapter<*, *>
        waitUntil { records.data.isNotEmpty() }
        // Only the order marked paid is listed.
        assertEquals(listOf(paid.id), records.data.map { (it as PayRecordInfo).orderId })

        mine.view(R.id.tvSwitchLanguageToText).performClick()
        // The switch stores "uy" under the language key; "zh" is only the default the read falls
        // back to.
        assertEquals("uy", getSpValue("user_language_key", "zh"))
        // The main activity finishes and the app restarts through the splash.
        assertTrue(main.isFinishing)
        main.started<SplashActivity>()
    }

    /**
     * The four tabs list their messages; paging; day labels; targets (the version offer among them); read messages clear the unread dot.
     * The window is tall enough that the rows tapped below stay on screen when a layout pass of its own size comes between.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun messageCentre() {
        val (controller, mine) = openMine()
        // The unread dot must show before any message is opened.
        waitUntil { mine.view(R.id.viewNormalUnreadDot).isVisible }
        mine.view(R.id.ivNormalMsg).performClick()
        val centre = controller.get().opened<MessageCenterActivity>()
        val pager = centre.findViewById<ViewPager>(R.id.vpMessage)
        // The seed's message types set how many items each tab should list.
        val messages = SadaServer.seed.getAsJsonArray("messages").map { it.asJsonObject["type"].asInt }
        // The pager's four tabs list types 4, 2, 3 and 1 in that order. Each tab is selected,
        // idled and laid out until its list holds exactly that type's seed count.
        val lists = listOf(4, 2, 3, 1).mapIndexed { i, type ->
            pager.currentItem = i
            idle()
            val rv = pager.page.view(R.id.rvMessageList) as RecyclerView
            waitUntil { pager.page.requireView().layOut(); (rv.adapter as BaseQuickAdapter<*, *>).data.size == messages.count { it == type } }
            rv
        }
        // More than ten messages of the first tab's type means that list takes more than one page
        // to load fully.
        assertTrue(messages.count { it == 4 } > 10)
        lists.forEach { it.layOut() }
        fun label(row: Int) = lists[0].rows[row].findViewById<TextView>(R.id.tvOneMessageTime).text.toString()
        // The first three rows are labelled today, yesterday and the day before.
        assertEquals(listOf("今天", "昨天", "前天"), (0..2).map(::label))
        // Older rows show a date, either MM-dd or yyyy-MM-dd.
        assertTrue(label(3).matches(Regex("\\d\\d-\\d\\d|\\d{4}-\\d\\d-\\d\\d")))

        // The top system message is the version offer. It opens the update dialog in the first
        // tab's child fragment manager.
        lists[0].rows[0].performClick()
        val sys = (pager.adapter as BaseFragmentPagerAdapter).fragments[0]
        waitUntil { sys.childFragmentManager.fragments.any { it is UpdateDialogFragment } }
        // single() also asserts that the update dialog is the only child fragment.
        val update = sys.childFragmentManager.fragments.single() as UpdateDialogFragment
        assertEquals("发现新版本 1.1.0", update.text(R.id.tvDialogTitle))
        update.requireView().allViews().first { (it as? TextView)?.text == "立即更新" }.performClick()
        // The update button opens the server's download address.
        assertEquals(RetrofitClient.baseUrl + "app/download", shadowOf(centre).nextStartedActivity.dataString)

        lists[3].rows[0].performClick()
        // The first row of the last tab opens the player with media id "1". Its third row opens a
        // web page.
        assertEquals("1", centre.started<PlayActivity>().getStringExtra("media_id_key"))
        lists[3].rows[2].performClick()
        centre.started<WebActivity>()

        // The reload after resuming sees that messages were read, and the unread dot goes away.
        controller.pause().resume()
        waitUntil { !mine.view(R.id.viewNormalUnreadDot).isVisible }
    }

    /** A played album, a watched drama and a read novel show in their history tabs. */
    @Test
    fun historyOfEachType() {
        val user = login()
        // Marks the privacy policy agreed, which the player and readers may otherwise stop on.
        putSpValue("agree_privacy_policy_key", true)
        // Every media file reports a 600000 ms duration with no preparation delay, so playback can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        PlayActivity.startActivity(main, "1", null, "test", null, null)
        main.opened<PlayActivity>()
        waitUntil { PlayManager.getPlayState().value == 0 }
        PlayManager.pause()
        ShortVideoDetailActivity.startActivity(main, "2")
        main.opened<ShortVideoDetailActivity>()
        ReadActivity.startActivity(main, "1")
        main.opened<ReadActivity>()
        // The server keys drama history by the plain user id, and the novel and audio stores by
        // "user:" plus the id. The tabs are checked only once all three exist.
        waitUntil { DramaRoutes.history[user.id] != null && NovelRoutes.progress["user:${user.id}"] != null && AudioRoutes.history["user:${user.id}"] != null }

        main.tap(R.id.tvMainHistory)
        // The history tab's page holds its own ViewPager of per-type lists.
        val history = main.findViewById<ViewPager>(R.id.vpMain).page
        val pager = history.view(R.id.vpHistoryContent) as ViewPager
        // Each tab must list the item played, watched or read, under the name the server gives it.
        listOf(
            R.id.tvSoundBookTab to AudioRoutes.album("1").name, R.id.tvShortVideoTab to DramaRoutes.drama("2").name,
            R.id.tvNovelTab to NovelRoutes.novel("1").name
        ).forEach { (tab, name) ->
            history.view(tab).performClick()
            idle()
            val rv = pager.page.view(R.id.rvHistory) as RecyclerView
            // Lays out the tab's page so its list has rows to read.
            pager.page.requireView().layOut()
            waitUntil { rv.rows.firstOrNull()?.findViewById<TextView>(R.id.tvName)?.text == name }
        }
    }
}

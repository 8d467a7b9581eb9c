/*
 * Robolectric tests that drive the audio-book screens against the local back-end replacement:
 * playback and sleep timer, locked-episode dialogs, guest redirects, like, collect and comment,
 * listening points and the shelf. Each test starts the server, clears PlayManager's current album
 * and mostly logs in a new user, then taps views by id or dialog rows by text. It moves the main
 * looper clock and waits for network answers. PlayManager outlives each test, so tearDown pauses
 * it.
 */
package com.example.sadas.a_audio_book

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.a_audio_book.dialog.BuyVipAudioBookDialog
import com.example.sadas.a_audio_book.play.PlayManager
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_audio_book.ui.PlayShelfFragment
import com.example.sadas.a_ttadv.dialog.BuyVipLookAdvTipDialog
import com.example.sadas.allViews
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.dialog.CustomTimeOffDialogFragment
import com.example.sadas.layOut
import com.example.sadas.main.MainActivity
import com.example.sadas.rows
import com.example.sadas.server.Users
import com.example.sadas.startServer
import com.example.sadas.store.saveLoginStore
import com.example.sadas.ui.feedback.ProblemFeedbackActivity
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.task.TaskCommonApiHelper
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AudioBookTest {
    @Before
    fun setUp() {
        // The server starts once per JVM, so calling this before every test costs nothing extra.
        startServer()
        // The player is one object for the JVM: forget the album an earlier test left current.
        PlayManager::class.java.getDeclaredField("currentPlayMediaId").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        // PlayManager is shared by all tests, so playback is paused and stopByTimedOff(0, false)
        // is called before the next test begins.
        PlayManager.pause()
        PlayManager.stopByTimedOff(0, false)
    }

    private fun loginNewUser(): Users.User {
        // A fresh phone number each call: "137" plus the last eight digits of nanoTime,
        // zero-padded; nanoTime 12345 gives 13700012345.
        val login = Users.login("137" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0'))
        saveLoginStore(LoginApiData(login.token, login.userId))
        // The server's own user record, which tests read and change directly, as with minutes and
        // points.
        return Users.byId(login.userId)!!
    }

    /**
     * Moves the main looper clock forward, running every task due in that span, such as timers
     * posted with delays.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Calls the suspending API directly, blocking the test thread until the answer arrives.
     */
    private fun <T> api(call: suspend () -> T) = runBlocking { call() }

    /** Opens album [mediaId] the way other screens do; its episodes play as hour-long audio. */
    private fun openAlbum(mediaId: String): PlayActivity {
        putSpValue("agree_privacy_policy_key", true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        PlayActivity.startActivity(host, mediaId, null, "test", null, null)
        // PlayActivity is built from the intent MainActivity recorded, so it gets the extras other
        // screens send.
        val activity = Robolectric.buildActivity(PlayActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // State 0 is what these tests treat as playing; waiting for it means the first episode has
        // loaded.
        waitUntil { PlayManager.getPlayState().value == 0 }
        idle()
        return activity
    }

    /**
     * The id of the episode PlayManager holds now; throws if none is set.
     */
    private val playing get() = PlayManager.getCurrentPlayMediaSubEpisodeInfo().value!!.id

    /**
     * Each tap is followed by one second of looper time so posted work runs.
     */
    private fun FragmentActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Collects dialog fragments at every depth, since one may be shown from a fragment's child
     * manager.
     */
    private fun FragmentManager.dialogs(): List<DialogFragment> = fragments.flatMap { listOfNotNull(it as? DialogFragment) + it.childFragmentManager.dialogs() }

    /** Taps the row [text] of an open dialog. */
    private fun FragmentActivity.option(text: String) {
        // Scans every view of every open dialog for a TextView whose text equals [text]; the first
        // match is tapped.
        fun row() = supportFragmentManager.dialogs().mapNotNull { it.view }.flatMap { it.allViews() }.firstOrNull { (it as? TextView)?.text == text }
        // The dialog may open only after a network answer, hence the wait.
        waitUntil { row() != null }
        row()!!.performClick()
        idle()
    }

    /**
     * Waits until a dialog of type T is open anywhere in the fragment tree, failing after
     * waitUntil's ten seconds.
     */
    private inline fun <reified T : DialogFragment> FragmentActivity.shows() = waitUntil { supportFragmentManager.dialogs().any { it is T } }

    /** The album's first episode plays; pause/play toggle; next plays episode 2; previous goes back; the sleep timer stops it. */
    @Test
    fun playAlbumControlsAndSleepTimer() {
        loginNewUser()
        val activity = openAlbum("3")
        val toggle = activity.findViewById<View>(R.id.ivPlayPauseOrStart)
        // Album 3 opens on 301, its first episode, so previous is disabled.
        assertEquals("301", playing)
        assertEquals("桃园结义", activity.findViewById<TextView>(R.id.tvSubEpisodeName).text)
        assertFalse(toggle.isSelected)
        assertFalse(activity.findViewById<View>(R.id.ivPlayPrev).isEnabled)

        // Each tap toggles: state 1 with the button selected, then back to 0.
        activity.tap(R.id.ivPlayPauseOrStart)
        assertEquals(1, PlayManager.getPlayState().value)
        assertTrue(toggle.isSelected)
        activity.tap(R.id.ivPlayPauseOrStart)
        assertEquals(0, PlayManager.getPlayState().value)

        activity.tap(R.id.ivPlayNext)
        waitUntil { playing == "302" && PlayManager.getPlayState().value == 0 }
        assertEquals("三顾茅庐", activity.findViewById<TextView>(R.id.tvSubEpisodeName).text)
        // 302 is reached by next and next then disables, so 302 is the album's last episode.
        assertFalse(activity.findViewById<View>(R.id.ivPlayNext).isEnabled)
        activity.tap(R.id.ivPlayPrev)
        waitUntil { playing == "301" && PlayManager.getPlayState().value == 0 }

        activity.tap(R.id.ivTime)
        activity.option("15分钟后")
        // After 14 of the 15 minutes playback continues; the 15th minute pauses it and selects the
        // button.
        idle(14 * 60)
        assertEquals(0, PlayManager.getPlayState().value)
        idle(60)
        assertEquals(1, PlayManager.getPlayState().value)
        assertTrue(toggle.isSelected)

        // A custom time stops it too; "off" cancels a timer.
        activity.tap(R.id.ivPlayPauseOrStart)
        activity.tap(R.id.ivTime)
        activity.option("不开启")
        // With the timer off, twenty minutes pass and playback stays at state 0.
        idle(20 * 60)
        assertEquals(0, PlayManager.getPlayState().value)
        activity.tap(R.id.ivTime)
        activity.option("自定义时间")
        waitUntil { activity.supportFragmentManager.dialogs().any { it is CustomTimeOffDialogFragment } }
        // The custom-time dialog is the last one open; its single EditText gets 2, so after 121 s
        // playback has stopped.
        activity.supportFragmentManager.dialogs().last().requireView().allViews().filterIsInstance<android.widget.EditText>().single().setText("2")
        activity.option("确定")
        idle(121)
        assertEquals(1, PlayManager.getPlayState().value)

        activity.tap(R.id.ivMoreOperate)
        activity.option("意见反馈")
        // The more menu's feedback row starts ProblemFeedbackActivity.
        assertEquals(ProblemFeedbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** A locked episode from the chapter list offers an ad or VIP; once the free unlocks are spent, only VIP. */
    @Test
    fun lockedEpisodeOpensAdAndVipDialogs() {
        loginNewUser()
        val activity = openAlbum("1")
        // Opens the chapter list and picks episode 4, whose row is marked as needing an unlock.
        fun chooseLocked() {
            activity.tap(R.id.llChoosePlaylistContainer)
            activity.option("4. 大闹天宫（需解锁）")
        }
        chooseLocked()
        // First the ad-or-VIP dialog, then from its VIP row the VIP purchase dialog, whose VIP row
        // opens VipActivity while 101 keeps playing.
        activity.shows<BuyVipLookAdvTipDialog>()
        activity.option("开通会员")
        activity.shows<BuyVipAudioBookDialog>()
        activity.option("开通会员")
        assertEquals(VipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("101", playing)

        // Three ad unlocks are taken; the fourth choice of the still-locked row skips the ad offer
        // and shows only the VIP purchase dialog.
        repeat(3) {
            chooseLocked()
            activity.option("看广告免费解锁")
        }
        chooseLocked()
        activity.shows<BuyVipAudioBookDialog>()
    }

    /** Like, collect and the comment box send a guest to login. */
    @Test
    fun guestIsSentToLogin() {
        // No login here, so the screens see a guest.
        val activity = openAlbum("4")
        // Like and collect each start QuickLoginActivity instead of acting.
        for (id in listOf(R.id.llLikeContainer, R.id.llCollectContainer)) {
            activity.tap(id)
            assertEquals(QuickLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        // Focusing the comment box also starts login, and the box loses focus again.
        activity.findViewById<View>(R.id.etCommentInput).requestFocus()
        assertEquals(QuickLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(activity.findViewById<View>(R.id.etCommentInput).hasFocus())
    }

    /** Logged in, like counts on the server, collect puts the album on the shelf, a sent comment shows in the comment tab under the nickname. */
    @Test
    fun likeCollectAndComment() {
        val user = loginNewUser()
        val activity = openAlbum("2")
        activity.tap(R.id.llLikeContainer)
        waitUntil { activity.findViewById<TextView>(R.id.tvLikeCount).text == "1" }
        assertTrue(activity.findViewById<View>(R.id.ivLikeState).isSelected)
        // The like reaches the server: episode 201 of album 2 now reports one like.
        assertEquals(1, api { RetrofitClient.API_SERVICE.getMediaSubEpisodeDetail("2", "201").apiData().likeCount })

        activity.tap(R.id.llCollectContainer)
        waitUntil { activity.findViewById<TextView>(R.id.tvCollectStateText).text == "已收藏" }
        // The new user's shelf holds only album 2.
        assertEquals(listOf("2"), api { RetrofitClient.API_SERVICE.getAudioShelf(1, 20).apiData() }.map { it.id })

        val input = activity.findViewById<TextView>(R.id.etCommentInput)
        input.requestFocus()
        // Focusing the input switches the content pager to page 1, where comments are shown.
        assertEquals(1, activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vpMediaContent).currentItem)
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // Sending empty text only shows the toast; the list stays empty until the real send below.
        waitUntil { ShadowToast.getTextOfLatestToast() == "评论不能为空" }
        input.text = "讲得真好"
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        val comments = activity.findViewById<RecyclerView>(R.id.rvComment)
        waitUntil { comments.adapter!!.itemCount == 1 }
        // Rows exist only after a layout pass, so the decor view is laid out before they are read.
        activity.window.decorView.layOut()
        assertEquals("讲得真好", comments.rows.single().findViewById<TextView>(R.id.tvCommentContent).text)
        assertEquals(user.nickname, comments.rows.single().findViewById<TextView>(R.id.tvCommentName).text)
        // A sent comment clears the input.
        assertEquals("", input.text.toString())
    }

    /** Playing counts listening time, pausing stops it; the minute's report pays the node and the widget shows it, and keeps it hidden once closed. */
    @Test
    fun listeningTimeEarnsPoints() {
        val user = loginNewUser()
        // Presets today's scene-4 count on the server record to 4; with it, the report later in
        // this test adds 10 points.
        user.minutes["${LocalDate.now()} 4"] = 4
        val activity = openAlbum("5")
        val start = TaskCommonApiHelper.getCurListenNodePlayTime()
        // Playing moves the listening counter on; the test waits for it to grow by 300.
        waitUntil { TaskCommonApiHelper.getCurListenNodePlayTime() >= start + 300 }
        activity.tap(R.id.ivPlayPauseOrStart)
        Thread.sleep(200)
        val paused = TaskCommonApiHelper.getCurListenNodePlayTime()
        Thread.sleep(500)
        // Once paused, the counter stays unchanged over half a second.
        assertEquals(paused, TaskCommonApiHelper.getCurListenNodePlayTime())

        val points = user.points
        val widget = activity.findViewById<View>(R.id.ctfwvWidget)
        assertEquals(View.VISIBLE, widget.visibility)
        widget.findViewById<View>(R.id.ivClose).performClick()
        // The widget is closed, then the private curPlayTime is set to 59_800, near a full minute,
        // so resuming soon triggers the minute's report.
        TaskCommonApiHelper::class.java.getDeclaredField("curPlayTime").apply { isAccessible = true }.setLong(null, 59_800)
        activity.tap(R.id.ivPlayPauseOrStart)
        waitUntil { user.points == points + 10 }
        // The server credits 10 points and the widget text shows +10.
        waitUntil { activity.findViewById<TextView>(R.id.tvGetGolds).text == "+10" }
        // The node refresh that follows has time to answer.
        Thread.sleep(500)
        idle()
        // After the node refresh, the closed widget stays gone.
        assertEquals(View.GONE, widget.visibility)
    }

    /** The shelf lists collected albums and the add-book tile; manage, pick two, delete: the server drops them and the list reloads. */
    @Test
    fun shelfListsAndDeletesCollectedAlbums() {
        loginNewUser()
        // Albums 3, 4 and 5 are collected through the API before the UI opens.
        listOf("3", "4", "5").forEach { id -> api { RetrofitClient.API_SERVICE.collectAlbum(id, true).apiData() } }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.tap(R.id.tvMainSoundBook)
        val shelf = activity.supportFragmentManager.fragments.filterIsInstance<PlayShelfFragment>().single().requireView()
        val rv = shelf.findViewById<RecyclerView>(R.id.rv)
        fun titles(): List<String> {
            activity.window.decorView.layOut()
            // Rows in adapter order; a row with a hidden title is the add-book tile and counts as
            // "+", rows without tv_title are left out.
            return rv.rows.sortedBy { rv.getChildAdapterPosition(it) }.mapNotNull { it.findViewById<TextView>(R.id.tv_title)?.run { if (isVisible) text.toString() else "+" } }
        }
        waitUntil { rv.adapter!!.itemCount > 0 }
        assertEquals(listOf("红楼梦", "水浒传", "三国演义", "+"), titles())

        shelf.findViewById<View>(R.id.tv_manage).performClick()
        // Manage mode drops the add tile, shows a check on every row and keeps delete disabled
        // until something is picked.
        assertEquals(listOf("红楼梦", "水浒传", "三国演义"), titles())
        assertTrue(rv.rows.mapNotNull { it.findViewById<View>(R.id.iv_check) }.all { it.isVisible })
        assertFalse(shelf.findViewById<View>(R.id.tv_delete).isEnabled)
        // Picking the first two rows enables delete, while ll_check stays unselected with two of
        // three picked.
        rv.rows.sortedBy { rv.getChildAdapterPosition(it) }.take(2).forEach { it.performClick(); idle() }
        assertTrue(shelf.findViewById<View>(R.id.tv_delete).isEnabled)
        assertFalse(shelf.findViewById<View>(R.id.ll_check).isSelected)
        shelf.findViewById<View>(R.id.tv_delete).performClick()
        activity.option("删除")
        // After confirming, the list reloads until only 三国演义 and the add tile remain; the server
        // keeps only album 3.
        waitUntil { idle(); titles() == listOf("三国演义", "+") }
        assertEquals(listOf("3"), api { RetrofitClient.API_SERVICE.getAudioShelf(1, 20).apiData() }.map { it.id })
        // Deleting ends manage mode, so the button reads 管理 again.
        assertEquals("管理", shelf.findViewById<TextView>(R.id.tv_manage).text)

        // Outside manage mode, tapping a book opens PlayActivity.
        rv.rows.first().performClick()
        assertEquals(PlayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

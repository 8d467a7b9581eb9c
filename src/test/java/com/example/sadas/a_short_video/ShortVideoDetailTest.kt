/*
 * Robolectric tests of the short-drama detail screen: playback, pausing, seeking, moving to the
 * next episode, likes, the episode list, locked episodes and rotation. ShadowMediaPlayer is given
 * a provider that records each data source and reports a 60-second clip, so played lists what the
 * players were asked to play, and idling past 60 seconds ends an episode. Each test opens the
 * screen the way callers do, through its startActivity helper and the recorded intent. It then
 * finds the resumed play fragment inside the single list fragment and checks that page's views.
 * Logging in saves a token for a freshly created server user, who can also be given membership
 * days.
 */
package com.example.sadas.a_short_video

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.a_short_video.ui.ShortVideoDetailActivity
import com.example.sadas.a_short_video.ui.ShortVideoListFragment
import com.example.sadas.a_short_video.ui.ShortVideoPlayFragment
import com.example.sadas.a_short_video.view.ShortVideoPlayerView
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.dialog.ShortVideoSubEpisodeIndexListDialogFragment
import com.example.sadas.dialog.UnlockShortVideoDialogFragment
import com.example.sadas.layOut
import com.example.sadas.rows
import com.example.sadas.server.DramaRoutes
import com.example.sadas.server.StaticRoutes
import com.example.sadas.server.Users
import com.example.sadas.startServer
import com.example.sadas.store.saveLoginStore
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShortVideoDetailTest {

    /** What the players were given to play, in order. */
    private val played = mutableListOf<DataSource>()

    @Before
    fun setUp() {
        startServer()
        // Each data source handed to a player is appended to played; MediaInfo(60_000, 0) reports
        // a 60 000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper by ms of simulated time, running everything that falls due in it.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun login(vip: Boolean = false): Users.User {
        // As in the novel tests, "137" plus eight zero-padded digits of nanoTime gives an
        // 11-character number that is most likely unused.
        val login = Users.login("137" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0'))
        saveLoginStore(LoginApiData(login.token, login.userId))
        // addVipDays(1) is what makes the user a member for the charged-episode check.
        return Users.byId(login.userId)!!.apply { if (vip) addVipDays(1) }
    }

    /** Opens drama [videoId] the way other screens do, at episode [from] if given. */
    private fun open(videoId: String, from: String? = null): ActivityController<ShortVideoDetailActivity> {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShortVideoDetailActivity.startActivity(caller, videoId, from)
        val intent = shadowOf(caller).nextStartedActivity
        val controller = Robolectric.buildActivity(ShortVideoDetailActivity::class.java, intent)
        // Android applies the manifest's screenOrientation; Robolectric leaves it unspecified.
        controller.get().requestedOrientation = app.packageManager.getActivityInfo(intent.component!!, 0).screenOrientation
        // setup runs after the orientation is set, so the activity is created with the manifest's
        // orientation already applied.
        controller.setup()
        // page throws until there is one list fragment with exactly one resumed play fragment, so
        // runCatching keeps polling until the page exists.
        waitUntil { runCatching { controller.get().page }.isSuccess }
        idle(1000)
        return controller
    }

    private val ShortVideoDetailActivity.lists get() = supportFragmentManager.fragments.filterIsInstance<ShortVideoListFragment>()
    /**
     * Throws unless exactly one list fragment exists and exactly one of its play fragments is
     * resumed; that resumed fragment is taken as the page on screen.
     */
    private val ShortVideoDetailActivity.page
        get() = lists.single().childFragmentManager.fragments.filterIsInstance<ShortVideoPlayFragment>().single { it.isResumed }
    private fun ShortVideoDetailActivity.view(id: Int): View = page.requireView().findViewById(id)
    private val ShortVideoDetailActivity.player get() = view(R.id.videoPlayer) as ShortVideoPlayerView
    private val ShortVideoDetailActivity.shownIndex get() = (view(R.id.tvVideoIndexInTitle) as TextView).text.toString()

    private fun ShortVideoDetailActivity.assertPlaying(episode: String, index: String) {
        // Waits for both the shown index and the playing state, then checks that the last source
        // given to a player was that episode's file from the static routes.
        waitUntil { shownIndex == index && player.isInPlayingState }
        assertEquals(DataSource.toDataSource(StaticRoutes.urlOf("video/$episode.mp4")), played.last())
    }

    private fun tap(v: View) {
        // Down and up share one position and are 50 ms apart, well short of a long press, so the
        // view sees a tap.
        val downTime = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
        // Idles a second so the screen's reaction to the tap is applied before any assertion.
        idle(1000)
    }

    /** Episode 1 plays; tap pauses and plays; a drag seeks; the next episode follows; like (guest: login); episode list. */
    @Test
    fun watchADrama() {
        val activity = open("1").get()
        // Drama 1 has eight episodes, and episode 1-1 shows as 1/8.
        activity.assertPlaying("1-1", "1/8")

        // The first tap pauses and shows the pause icon; the second resumes and hides it.
        tap(activity.view(R.id.clRoot))
        assertFalse(activity.player.isInPlayingState)
        assertTrue(activity.view(R.id.ivVideoPause).isShown)
        tap(activity.view(R.id.clRoot))
        assertTrue(activity.player.isInPlayingState)
        assertFalse(activity.view(R.id.ivVideoPause).isShown)
        // A drag that ends while playing leaves the thin bar shown and the large one hidden, as playing does.
        val downTime = SystemClock.uptimeMillis()
        // Down then up at the same point near the bar's left end is dispatched to the seek bar as
        // one drag.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { activity.view(R.id.sbVideoProgress).dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, it, 0f, 5f, 0)) }
        assertEquals(View.VISIBLE to View.INVISIBLE, activity.view(R.id.sbVideoHiddenShowProgress).visibility to activity.view(R.id.sbVideoObviousShowProgress).visibility)

        // 61 s of simulated time passes the 60 s clip length, so the clip completes and episode
        // 1-2 follows.
        idle(61_000)
        activity.assertPlaying("1-2", "2/8")

        // As a guest, the like button starts quick login.
        activity.view(R.id.ivVideoLikeState).performClick()
        assertEquals(QuickLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val user = login()
        // Idling after login lets the screen pick up the new login before the like is tried again.
        idle(1000)
        val count = activity.view(R.id.tvVideoLikeCount) as TextView
        val before = count.text.toString().toInt()
        activity.view(R.id.ivVideoLikeState).performClick()
        waitUntil { user.id in DramaRoutes.likes["1-2"].orEmpty() }
        assertEquals(before + 1, count.text.toString().toInt())
        // The shown count is 12 plus the users on the server's like list for 1-2, so with one like
        // it reads 13.
        assertEquals(12 + DramaRoutes.likes["1-2"]!!.size, count.text.toString().toInt())

        activity.view(R.id.ivVideoChoosePlaylist).performClick()
        idle(0)
        val dialog = activity.page.childFragmentManager.fragments.filterIsInstance<ShortVideoSubEpisodeIndexListDialogFragment>().single()
        val rv = dialog.requireView().findViewById<RecyclerView>(R.id.rvEpisodeList)
        // Eight rows, one per episode, once the list is bound.
        waitUntil { rv.adapter!!.itemCount == 8 }
        dialog.requireView().layOut()
        // Row 2 is the third episode, which should play as 3/8.
        rv.rows[2].performClick()
        activity.assertPlaying("1-3", "3/8")
        // Choosing an episode dismisses the dialog.
        assertFalse(dialog.isAdded)
    }

    /** A guest meets the unlock dialog on a charged episode; a member plays it. */
    @Test
    fun lockedEpisodeNeedsUnlocking() {
        // Opening directly at episode 1-6 shows 6/8.
        val activity = open("1", "1-6").get()
        assertEquals("6/8", activity.shownIndex)
        // For a guest the unlock panel is shown and the player is not playing.
        assertTrue(activity.view(R.id.llVideoUnlockContainer).isShown)
        assertFalse(activity.player.isInPlayingState)
        activity.view(R.id.llVideoUnlockContainer).performClick()
        idle(0)
        // The unlock dialog is attached to the list fragment, not to the page.
        val dialog = activity.lists.single().childFragmentManager.fragments.filterIsInstance<UnlockShortVideoDialogFragment>().single()
        waitUntil { dialog.dialog?.isShowing == true }
        assertEquals("第6集需解锁观看", dialog.requireView().findViewById<TextView>(R.id.tvUnlockTitle).text.toString())
        dialog.requireView().findViewById<View>(R.id.tvUnlockByAdv).performClick()
        // The unlock-by-ad option ends in the toast checked here, since no ad loads under the
        // test.
        assertEquals("广告加载失败", ShadowToast.getTextOfLatestToast())

        login(vip = true)
        // A new screen is opened after login, so it loads the episode as a member.
        val member = open("1", "1-6").get()
        member.assertPlaying("1-6", "6/8")
        assertFalse(member.view(R.id.llVideoUnlockContainer).isShown)
    }

    /** Landscape and back to portrait: the page stays, with one list fragment, and the player is resized. */
    @Test
    fun landscapeAndBack() {
        // Drama 2 has six episodes.
        val controller = open("2")
        val activity = controller.get()
        activity.assertPlaying("2-1", "1/6")
        // In portrait the player is as wide as screenWidth.
        assertEquals(activity.screenWidth, activity.player.layoutParams.width)

        activity.view(R.id.llLandscapePlayContainer).performClick()
        // The click only requests landscape; Robolectric does not rotate, so the qualifiers are
        // set and configurationChange is sent by hand.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        idle(1000)
        // The same instance after the change means the activity handled the change itself instead
        // of being recreated.
        assertSame(activity, controller.get())
        assertEquals(1, activity.lists.size)
        // In landscape the player's width is set to screenHeight, and the landscape button is
        // hidden.
        assertEquals(activity.screenHeight, activity.player.layoutParams.width)
        assertFalse(activity.view(R.id.llLandscapePlayContainer).isShown)

        activity.view(R.id.ivBack).performClick()
        // Back in landscape returns to portrait instead of finishing the screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        idle(1000)
        assertFalse(activity.isFinishing)
        assertEquals(1, activity.lists.size)
        assertEquals(activity.screenWidth, activity.player.layoutParams.width)
        // After the return the list fragment is still single, the width is back to screenWidth and
        // playback goes on.
        assertTrue(activity.player.isInPlayingState)
    }
}

/*
 * Robolectric tests of the task centre, the sign-in streak, the reminder switch, watch-time nodes
 * and the points exchange, run against the server from startServer. The users are made on the
 * server with Users.login, and saveLoginStore stores their token so the app treats them as logged
 * in. The returned Users.User is the server's record, so tests can set its state (last sign day,
 * streak, points) before a screen opens. Afterwards they check that same record along with what
 * the screens show. Most checks wait for the task centre's load status to reach SUCCESS first.
 */
package com.example.sadas.ui.task

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.api.domain.TaskCurNodeInfo
import com.example.sadas.api.domain.TaskNodeInfo
import com.example.sadas.api.domain.TaskResultInfo
import com.example.sadas.dialog.OpenNotificationNoticeDialogFragment
import com.example.sadas.layOut
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.rows
import com.example.sadas.server.Users
import com.example.sadas.startServer
import com.example.sadas.store.saveLoginStore
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.task.dialog.GoldExchangeConfirmDialog
import com.example.sadas.ui.task.dialog.GoldExchangeSuccessDialog
import com.example.sadas.ui.task.dialog.TaskSignSuccessDialog
import com.example.sadas.ui.task.view.CustomTaskProgressView
import com.example.sadas.waitUntil
import com.suke.widget.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class TaskTest {

    @Before
    fun setUp() = startServer()

    /** A fresh user (100 new-user points), logged in on this device. */
    private fun loginNewUser(): Users.User {
        // "136" plus eight digits taken from nanoTime gives a fresh 11-digit number, so each call
        // signs up a new user.
        val login = Users.login("136" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0'))
        saveLoginStore(LoginApiData(login.token, login.userId))
        return Users.byId(login.userId)!!
    }

    /**
     * Moves the main looper one second on and runs what is due, such as posted dialog and fragment
     * transactions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun TaskWelfareActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the controller and not just the activity, so a test can pause and resume it.
     */
    private fun openTaskCentre() = Robolectric.buildActivity(TaskWelfareActivity::class.java).setup().also { c ->
        waitUntil { c.get().mViewModel.loadContentStatus.value == LoadContentStatus.SUCCESS }
    }

    /**
     * reified lets filterIsInstance pick the dialog type. single() also asserts that exactly one
     * such dialog is attached.
     */
    private inline fun <reified T : DialogFragment> androidx.fragment.app.FragmentActivity.dialog(): T {
        // Dialog fragments are added in posted transactions, so the looper runs before the
        // fragment list is read.
        idle()
        return supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /** A user opening the task centre is signed in once, with the sign dialog, and sees the points. */
    @Test
    fun taskCentreSignsInOnceAndShowsPoints() {
        val user = loginNewUser()
        val controller = openTaskCentre()
        val activity = controller.get()
        // A new user's first visit starts the streak at day one.
        waitUntil { activity.text(R.id.tvCurSignNum) == "已连续签到1天" }
        assertEquals("+5", activity.dialog<TaskSignSuccessDialog>().requireView().findViewById<TextView>(R.id.tvGetNum).text)
        // 105 is the 100 new-user points plus the 5 from signing in.
        assertEquals("105", activity.text(R.id.tvMinePoints))
        // The week's earnings include the new-user points, so they also come to 105.
        assertEquals("本周共赚105积分", activity.text(R.id.tvCurWeekEarn))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvLoginCheckTip).visibility)

        // A pause and resume reloads the page. The single sign record shows the reload did not
        // sign in again.
        controller.pause().resume()
        waitUntil { activity.mViewModel.loadContentStatus.value == LoadContentStatus.SUCCESS }
        assertEquals(1, user.records.count { it.describe == "签到" })
    }

    /** A streak goes on from yesterday (day 8 starts a new 7-day cycle) and starts over after a missed day. */
    @Test
    fun signInStreakContinuesOrStartsOver() {
        // Each Triple is (days since last sign, streak so far, expected streak). With a sign
        // yesterday and 7 days, the streak goes on to 8. A sign two days ago means a missed day,
        // so 3 days starts over at 1.
        for ((daysAgo, days, expected) in listOf(Triple(1L, 7, 8), Triple(2L, 3, 1))) {
            // The server record is changed before the page opens, so the sign-in on opening sees
            // it.
            val user = loginNewUser().apply { lastSign = LocalDate.now().minusDays(daysAgo); signDays = days }
            val activity = openTaskCentre().get()
            waitUntil { activity.text(R.id.tvCurSignNum) == "已连续签到${expected}天" }
            waitUntil { activity.mViewModel.loadContentStatus.value == LoadContentStatus.SUCCESS }
            // Either way the sign-in pays 5 points.
            assertEquals(5, user.records.last().num)
            // Day 8 starts a new cycle, so in both cases only the first of the seven days shows
            // complete.
            assertEquals(listOf(true) + List(6) { false }, activity.mViewModel.taskWelfarePageData.value!!.signTask!!.map { it.complete })
        }
    }

    /** The reminder switch flips on the server; without notification permission it asks for it instead. */
    @Test
    fun reminderSwitchFlipsOnTheServer() {
        val user = loginNewUser()
        val activity = openTaskCentre().get()
        val switch = activity.findViewById<SwitchButton>(R.id.sbAlertSign)
        // Each tap on vAlert flips the switch through the server. The switch's state follows the
        // server's answer.
        activity.findViewById<View>(R.id.vAlert).performClick()
        waitUntil { switch.isChecked }
        assertTrue(user.signRemind)
        assertEquals("已开启签到提醒", ShadowToast.getTextOfLatestToast())
        // Lets the first toggle's posted work finish before the second tap.
        idle()
        activity.findViewById<View>(R.id.vAlert).performClick()
        waitUntil { !switch.isChecked }
        assertFalse(user.signRemind)

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // With notifications off, the tap must show the permission dialog and leave the server
        // flag alone.
        shadowOf(manager).setNotificationsEnabled(false)
        idle()
        activity.findViewById<View>(R.id.vAlert).performClick()
        // The dialog call itself is the check: it fails unless exactly one notice dialog is
        // attached.
        activity.dialog<OpenNotificationNoticeDialogFragment>()
        assertFalse(user.signRemind)
    }

    /** A guest sees the login prompt, and exchange and the reminder send them to login. */
    @Test
    fun guestIsSentToLogin() {
        // No user is stored, so the page loads as a guest.
        val activity = openTaskCentre().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvLoginCheckTip).visibility)
        for (id in listOf(R.id.rlExchange, R.id.vAlert)) {
            activity.findViewById<View>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each click is checked against
            // its own start.
            assertEquals(QuickLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    /** Reported minutes pay a node's points when it is reached; the page then shows the node received. */
    @Test
    fun reportedMinutesPayNodes() {
        val user = loginNewUser()
        // Three reports are made in turn. Each one waits for its callback before the next starts,
        // so the server sees them in order.
        val results = (1..3).map {
            var result: TaskResultInfo? = null
            TaskCommonApiHelper.doReportTime(5) { result = it }
            waitUntil { result != null }
            result!!
        }
        // Only the third report reaches a node and pays it, 10 points.
        assertEquals(listOf(false, false, true), results.map { it.isSend })
        assertEquals(10, results[2].points)
        var next: TaskCurNodeInfo? = null
        TaskCommonApiHelper.getNextNodeInfoByType(5, { next = it }, {})
        waitUntil { next != null }
        assertEquals(TaskCurNodeInfo(false, 20, 6, 3), next)
        // 110 is the 100 new-user points plus the node's 10.
        assertEquals(110, user.points)

        val activity = openTaskCentre().get()
        // Rows only exist after a layout pass.
        activity.window.decorView.layOut()
        val nodes = activity.findViewById<CustomTaskProgressView>(R.id.ctvWatchVideo).findViewById<RecyclerView>(R.id.rvTask)
        // The row with the greatest left edge is the rightmost laid-out node. It must show as
        // received.
        assertEquals("已领取", nodes.rows.first { it.left == nodes.rows.maxOf { r -> r.left } }.findViewById<TextView>(R.id.tvTaskName).text)
    }

    /** A task view built in code (no title or button text given) hidden by an empty list shows again when nodes arrive. */
    @Test
    fun emptyTaskViewShowsAgainWithNodes() {
        // Built in code with no XML attributes, so no title or button text is set.
        val view = CustomTaskProgressView(openTaskCentre().get())
        // An empty node list hides the view.
        view.setTaskInfo(emptyList(), 0)
        assertEquals(View.GONE, view.visibility)
        view.setTaskInfo(listOf(TaskNodeInfo("5分钟", "10")), 10)
        assertEquals(View.VISIBLE, view.visibility)
    }

    private fun ExchangeGiftAndDetailActivity.giftRow(days: Int): View {
        // Lays out first so the gift list has rows to search.
        window.decorView.layOut()
        // The gift is found by the day count its row shows, not by its position.
        return findViewById<RecyclerView>(R.id.rvGift).rows.first { it.findViewById<TextView>(R.id.tvVipDays).text == "$days" }
    }

    /** With enough points a gift adds VIP days and lowers the points, shown in the records; too few disables it. */
    @Test
    fun exchangeVipDaysForPoints() {
        // 100 new-user points plus 400 gives 500.
        val user = loginNewUser().apply { addPoints(400, "测试") }
        val activity = Robolectric.buildActivity(ExchangeGiftAndDetailActivity::class.java).setup().get()
        val points = activity.findViewById<TextView>(R.id.tvMinePoints)
        waitUntil { points.text == "500" }
        // At 500 points the 7-day gift cannot be afforded, so its button is disabled.
        assertFalse(activity.giftRow(7).findViewById<View>(R.id.tvExchange).isEnabled)

        activity.giftRow(1).findViewById<View>(R.id.tvExchange).performClick()
        // The exchange goes through only after the confirm dialog's button is pressed.
        activity.dialog<GoldExchangeConfirmDialog>().requireView().findViewById<View>(R.id.tvConfirm).performClick()
        // 500 minus the 1-day gift's 300 leaves 200.
        waitUntil { points.text == "200" }
        assertTrue(user.isVip)
        activity.dialog<GoldExchangeSuccessDialog>()
        // The newest record comes first.
        val record = activity.findViewById<RecyclerView>(R.id.rvRecord).rows.first()
        assertEquals("兑换1天会员", record.findViewById<TextView>(R.id.tvName).text)
        assertEquals("-300", record.findViewById<TextView>(R.id.tvPoints).text)
        val again = activity.giftRow(1).findViewById<TextView>(R.id.tvExchange)
        // After exchanging, the 1-day gift shows as already exchanged and is disabled.
        assertEquals("已兑换" to false, again.text to again.isEnabled)
    }

    /** Points spent since the page loaded: the server refuses the exchange and says why. */
    @Test
    fun exchangeRefusedWhenPointsAreShort() {
        val user = loginNewUser().apply { addPoints(400, "测试") }
        val activity = Robolectric.buildActivity(ExchangeGiftAndDetailActivity::class.java).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.tvMinePoints).text == "500" }
        // The server drops to 200 while the page still shows 500, so the button stays enabled and
        // only the server can refuse.
        user.addPoints(-300, "测试")
        activity.giftRow(1).findViewById<View>(R.id.tvExchange).performClick()
        activity.dialog<GoldExchangeConfirmDialog>().requireView().findViewById<View>(R.id.tvConfirm).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "积分不足" }
        assertFalse(user.isVip)
        // The refused exchange costs nothing and grants no VIP.
        assertEquals(200, user.points)
    }
}

/*
 * Robolectric tests of the login flows, run against the server that startServer brings up before
 * each test. Each test opens the one-tap login through openAuthPage, which builds
 * QuickLoginActivity and then the auth page from the intent it started. The tests then check three
 * things together: the stored login state from isLogin and userId, the server's own records in
 * Users, and what the screens show as dialogs and toasts. One more test checks that the
 * not-logged-in page state leads to QuickLoginActivity.
 */
package com.example.sadas.ui.login

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.allViews
import com.example.sadas.dialog.NewUserWelfareDialog
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.loadsir.PageStates
import com.example.sadas.main.MainActivity
import com.example.sadas.server.Users
import com.example.sadas.startServer
import com.example.sadas.store.USER_LOGIN_STATE_CHANGED
import com.example.sadas.store.isLogin
import com.example.sadas.store.userId
import com.example.sadas.waitUntil
import com.jeremyliao.liveeventbus.LiveEventBus
import com.mob.secverify.ui.component.OAuthPageActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() = startServer()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the one-tap login: the stand-in's auth page, skinned by SecVerifyLoginAdapter. */
    private fun openAuthPage(): Pair<QuickLoginActivity, OAuthPageActivity> {
        val quick = Robolectric.buildActivity(QuickLoginActivity::class.java).setup().get()
        // The auth page is built next from the app's started-activity queue, so the quick login's
        // userGuide has to be loaded before that intent is read.
        waitUntil { quick.mViewModel.userGuide.value != null }
        // nextStartedActivity takes the intent the quick login queued on the application, so the
        // auth page gets the same extras the app gave it.
        val page = Robolectric.buildActivity(OAuthPageActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        return quick to page
    }

    /** The login button logs in; the login is stored and announced; only the first login is welcomed. */
    @Test
    fun quickLoginIsStoredAndWelcomedOnce() {
        // MainActivity is set up first so the welcome dialog and the later toast have a running
        // host.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val states = mutableListOf<Boolean>()
        // Boolean::class.javaObjectType is java.lang.Boolean, the boxed type the bus carries.
        // Every announcement is recorded so the test can later require exactly one true.
        LiveEventBus.get(USER_LOGIN_STATE_CHANGED, Boolean::class.javaObjectType).observeForever { states += it }
        val (quick, page) = openAuthPage()
        // The auth page's own body is hidden. Only the layout the app puts on it is checked below.
        assertEquals(View.GONE, page.body.visibility)
        // Read before the click so it can be compared with the stored user's number once the login
        // is done.
        val shownNumber = page.findViewById<TextView>(R.id.tvPhoneNum).text.toString()

        // The quick login activity finishing is the sign that the login round trip has ended.
        page.findViewById<View>(R.id.tvQuickLogin).performClick()
        waitUntil { quick.isFinishing }
        assertTrue(isLogin())
        assertEquals(listOf(true), states)
        // The masked number replaces indices 3..6 with four stars. For example "13800001234"
        // becomes "138****1234".
        assertEquals(shownNumber, Users.byId(userId)!!.phone.replaceRange(3, 7, "****"))
        val welcome = ShadowDialog.getLatestDialog() as NewUserWelfareDialog
        assertTrue(welcome.isShowing)
        // The welcome dialog must carry the new-user points text; the 100 points it names match
        // the TaskTest helper.
        assertEquals("新用户登录即送100积分，可兑换会员天数", welcome.findViewById<TextView>(R.id.tvContent).text.toString())
        welcome.dismiss()

        // Kept to prove that the second one-tap login signs in to the same account and does not
        // create a new one.
        val firstUser = userId
        val (again, secondPage) = openAuthPage()
        secondPage.findViewById<View>(R.id.tvQuickLogin).performClick()
        waitUntil { again.isFinishing }
        assertEquals(firstUser, userId)
        // The latest dialog is still the dismissed welcome dialog, so it not showing means no new
        // welcome was shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
    }

    /** Another number opens LoginActivity, which refuses a wrong code and logs in with the code the server sent. */
    @Test
    fun otherNumberLogsInWithTheServersCode() {
        val (quick, page) = openAuthPage()
        page.findViewById<View>(R.id.tvOtherPhone).performClick()
        assertTrue(quick.isFinishing && page.isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(quick).nextStartedActivity).setup().get()

        // "137" plus the last eight digits of nanoTime, zero-padded, gives an 11-digit number that
        // differs from run to run. For example, a remainder of 12345 gives "13700012345".
        val phone = "137" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
        login.findViewById<EditText>(R.id.etPhone).setText(phone)
        login.findViewById<View>(R.id.tvGetCode).performClick()
        // The code is read from the server only after the code-sent toast, once the server has
        // stored it.
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        val code = Users.codes[phone]!!
        // This picks a six-digit code sure to differ from the real one: "111111" if the real one
        // is "000000", otherwise "000000".
        login.findViewById<EditText>(R.id.etCode).setText(if (code == "000000") "111111" else "000000")
        login.findViewById<View>(R.id.tvLogin).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(isLogin())

        login.findViewById<EditText>(R.id.etCode).setText(code)
        // Runs the main-looper tasks due within the next second before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        login.findViewById<View>(R.id.tvLogin).performClick()
        waitUntil { login.isFinishing }
        // The stored user is the one created for the typed number.
        assertEquals(phone, Users.byId(userId)!!.phone)
    }

    /** A number the carrier does not vouch for is refused by the server: the code login takes over. */
    @Test
    fun refusedQuickLoginFallsBackToCodeLogin() {
        // commit() writes at once, so this number is stored before the auth page opens. It is the
        // number this refusal case rests on.
        app.getSharedPreferences("secverify_sim", 0).edit().putString("number", "1234567").commit()
        val (quick, page) = openAuthPage()
        page.findViewById<View>(R.id.tvQuickLogin).performClick()
        waitUntil { quick.isFinishing }
        assertFalse(isLogin())
        // The fallback is started by the quick login activity itself, so its shadow holds the
        // intent.
        assertEquals(LoginActivity::class.java.name, shadowOf(quick).nextStartedActivity.component!!.className)
        assertEquals("一键登录失败，请用验证码登录", ShadowToast.getTextOfLatestToast())
    }

    /** The not-logged-in page state opens the login when tapped. */
    @Test
    fun notLoggedInPageOpensLogin() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The content view gets a parent inside the activity's window. The views PageStates shows
        // then sit under decorView, where the search below looks for them.
        val content = FrameLayout(host).also { host.setContentView(FrameLayout(host).apply { addView(it) }) }
        // The retry callback is empty. Only the tap on the "not logged in" view is under test.
        PageStates.show(PageStates.register(content) {}, LoadContentStatus.NOT_LOGIN)
        (host.window.decorView.allViews().first { it is TextView && it.text == "登录后查看" }.parent as View).performClick()
        // Tapping the label's parent opens the one-tap login.
        assertEquals(QuickLoginActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}

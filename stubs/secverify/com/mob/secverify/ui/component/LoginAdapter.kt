// Stand-in for MobTech SecVerify (see SecVerify.kt): the auth page and the adapter that skins it.
package com.mob.secverify.ui.component

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.mob.secverify.SecVerify

/** Skins the auth page: created with it, handed its views. */
open class LoginAdapter {
    internal lateinit var page: OAuthPageActivity

    open fun onCreate() {}
    open fun onResume() {}
    open fun onDestroy() {}

    fun getActivity(): Activity = page
    fun getContainerView(): ViewGroup = page.container
    fun getBodyView(): ViewGroup = page.body
    fun getTitlelayout(): RelativeLayout = page.title
    fun getLeftCloseImage(): ImageView = page.close
    fun getLoginBtn(): Button = page.login
    fun getSecurityPhoneText(): TextView = page.phone
    fun getAgreementCheckbox(): CheckBox = page.agreement
    fun getSwitchAccText(): TextView? = page.switchAcc
    fun getOperator(): String? = SecVerify.OPERATOR
}

/** The auth page: a title with a close button, then the masked number, login button, agreement box and switch link. */
class OAuthPageActivity : FragmentActivity() {
    lateinit var container: LinearLayout
    lateinit var body: LinearLayout
    lateinit var title: RelativeLayout
    lateinit var close: ImageView
    lateinit var login: Button
    lateinit var phone: TextView
    lateinit var agreement: CheckBox
    lateinit var switchAcc: TextView
    private var adapter: LoginAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SecVerify.page = this
        close = ImageView(this).apply { contentDescription = "关闭"; setOnClickListener { finish(); SecVerify.callback?.onUserCanceled() } }
        title = RelativeLayout(this).apply { addView(close, 120, 120) }
        phone = TextView(this).apply { text = SecVerify.phone.replaceRange(3, 7, "****") }
        login = Button(this).apply { text = "本机号码一键登录"; setOnClickListener { SecVerify.complete() } }
        agreement = CheckBox(this)
        switchAcc = TextView(this).apply { text = "其他号码登录"; setOnClickListener { SecVerify.callback?.onOtherLogin() } }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(phone, login, agreement, switchAcc).forEach { addView(it) }
        }
        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(body)
        }
        setContentView(container)
        adapter = SecVerify.adapterClass?.newInstance()?.also { it.page = this; it.onCreate() }
    }

    override fun onResume() {
        super.onResume()
        adapter?.onResume()
    }

    override fun onBackPressed() {
        close.performClick()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.onDestroy()
        if (SecVerify.page === this) SecVerify.page = null
    }
}

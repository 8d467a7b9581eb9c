/*
 * Replaces the SecVerify one-tap login page's stock UI with the app's own layout while still
 * driving the SDK's hidden controls. onCreate runs initView first, which captures the SDK views,
 * maps the operator code to a display name and inflates the custom layout into the container.
 * setImmTheme and initListener follow, and both rely on fields that initView sets. The custom
 * controls forward to the SDK's login, close and switch-account views through performClick.
 * onResume copies the masked phone number and rebuilds the policy links, and operatorString is
 * passed to QuickLoginPolicyDialog so both show the same operator agreement.
 */
package com.example.sadas.ui.login

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.ext.containsUighur
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.ToastUtils
import com.mob.secverify.SecVerify
import com.mob.secverify.ui.component.LoginAdapter

@SuppressLint("SetTextI18n", "WrongConstant", "UseCompatLoadingForDrawables")
@Suppress("LocalVariableName", "SameParameterValue")
class SecVerifyLoginAdapter: LoginAdapter() {

    private var vgBody: ViewGroup? = null
    private var vgContainer: LinearLayout? = null
    private var rlTitle: RelativeLayout? = null

    private var btnLogin: Button? = null
    private var tvSecurityPhone: TextView? = null
    private var cbAgreement: CheckBox? = null
    /**
     * A display name derived from the SDK operator code in initView. It stays at its initial value
     * when getOperator returns null or an unmapped code, and then neither getPolicySpan branch
     * matches.
     */
    private var operatorString: String = ""
    private var contentView: View? = null

    override fun onCreate() {
        super.onCreate()

        // The order matters: setImmTheme reads vgContainer and initListener reads contentView, and
        // both are assigned in initView.
        initView()
        setImmTheme()
        initListener()
    }

    /**
     * 状态栏沉浸式主题
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun setImmTheme() {
        getActivity()?.apply {
            window?.decorView?.systemUiVisibility = (
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)    // 保持 Window 稳定性
            window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) // 开启 Window.setStatusBarColor() 有效
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) // 需要背景透明，否则刘海屏区域会填充颜色
            window?.statusBarColor = Color.TRANSPARENT                            // 默认透明
            // This assignment replaces the flags set above rather than adding to them, so the
            // window ends with a light status bar and the layout drawn behind it.
            window?.decorView?.systemUiVisibility = (
                                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)    // 浅色状态栏，内容延伸到状态栏下
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {                 // 适配刘海之全面屏幕设计
                window?.attributes?.let {
                    // On API 28 and above, content may extend into the display cutout on the short
                    // edges, matching the full-screen layout.
                    it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    window?.attributes = it
                }
            }
        }
        // Turning off fitsSystemWindows keeps the container from padding itself below the status
        // bar, which the transparent bar above needs.
        vgContainer?.fitsSystemWindows = false
    }

    /**
     * 页面初始化
     */
    private fun initView() {
        vgBody = getBodyView()
        // The cast requires the SDK container to be a LinearLayout; any other type throws here.
        // The LinearLayout.LayoutParams used below also depend on it.
        vgContainer = getContainerView() as LinearLayout
        rlTitle = getTitlelayout()
        btnLogin = getLoginBtn()
        tvSecurityPhone = getSecurityPhoneText()
        cbAgreement = getAgreementCheckbox()
        getOperator()?.let {
            // Maps the SDK's operator codes to the display names that both getPolicySpan
            // implementations match on.
            operatorString = when (it) {
                "CUCC" -> {
                    "中国联通"
                }
                "CMCC" -> {
                    "中国移动"
                }
                "CTCC" -> {
                    "中国电信"
                }
                else -> ""
            }
        }

        // The SDK body and title are hidden rather than removed, so the custom controls can still
        // click their views programmatically.
        vgBody?.visibility = View.GONE
        rlTitle?.visibility = View.GONE

        // 加载一键登录布局
        contentView = View.inflate(
            SadaActivityManager.topActivity,
            R.layout.layout_quick_login_adapter,
            null
        )
        vgContainer?.addView(contentView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ))
    }

    private fun initListener() {
        val cover = contentView?.findViewById<ImageView>(R.id.cover)
        val skipLogin = contentView?.findViewById<TextView>(R.id.tvSkipLogin)
        val quickLogin = contentView?.findViewById<TextView>(R.id.tvQuickLogin)
        val checkedImg = contentView?.findViewById<ImageView>(R.id.ivCheck)
        val uncheckedImg = contentView?.findViewById<ImageView>(R.id.ivUnCheck)
        val switchPhoneText = contentView?.findViewById<TextView>(R.id.tvOtherPhone)
        val policy = contentView?.findViewById<LinearLayout>(R.id.llPolicyCheckContent)

        // The language is detected from the skip-login label's text. The checked icon shows when
        // containsUighur does not match, and the unchecked icon shows when it does.
        val isDisplayUighurLanguage = skipLogin?.text.let { s -> skipLogin != null && s != null && s.toString().containsUighur() }
        checkedImg?.visibility = if (!isDisplayUighurLanguage) View.VISIBLE else View.GONE
        uncheckedImg?.visibility = if (isDisplayUighurLanguage) View.VISIBLE else View.GONE

        // 切换其他号码
        switchPhoneText?.singleClick {
            // Forwards the tap to the SDK's switch-account view, and does nothing when
            // getSwitchAccText returns null.
            getSwitchAccText()?.performClick()
        }

        // 关闭页面
        cover?.setOnClickListener {
            // Clicks the SDK's close image first, then asks SecVerify to finish the auth page.
            getLeftCloseImage().performClick()
            SecVerify.finishOAuthPage()
        }

        skipLogin?.setOnClickListener {
            // The skip button reuses the cover's close behaviour.
            cover?.performClick()
        }

        // 按钮加载效果
        quickLogin?.singleClick {
            // The icon switches to ticked on every tap, whatever the SDK checkbox state read
            // below.
            checkedImg?.visibility = View.VISIBLE
            uncheckedImg?.visibility = View.GONE
            getLoginBtn().performClick()
            // Once a login with the agreement ticked has started, this view stops accepting clicks.
            // Without the tick the SDK refuses and the page stays, so the view takes another tap.
            quickLogin.isClickable = !getAgreementCheckbox().isChecked
        }

        // 用户协议
        policy?.singleClick {
            // Opens the consent dialog with the current operator name. Agreeing there ticks the
            // custom icon and the SDK checkbox together, so a later quick-login tap is not
            // refused.
            QuickLoginPolicyDialog(policy.context, operatorString).apply {
                onAgreeClickListener = {
                    checkedImg?.visibility = View.VISIBLE
                    uncheckedImg?.visibility = View.GONE
                    getAgreementCheckbox().apply {
                        isChecked = true
                    }
                }
            }.show()
        }

        // 勾选图标的点击交给所在的协议栏处理
        arrayOf(checkedImg, uncheckedImg).forEach { img ->
            img?.singleClick {
                (img.parent as? View)?.performClick()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = getActivity()
        // The local copy of the field is used for the view lookups below.
        val contentView = contentView
        val policyText = contentView?.findViewById<TextView>(R.id.tvPrivacyPolicyText)
        val phoneText = contentView?.findViewById<TextView>(R.id.tvPhoneNum)
        // Posting to the view's queue makes the read happen after pending UI work. By then the SDK
        // may have set the masked number; if it is still null or empty, the get_local_phone_null
        // toast is shown.
        getSecurityPhoneText()?.post {
            phoneText?.text = getSecurityPhoneText().text
            if (getSecurityPhoneText().text.isNullOrEmpty()) {
                ToastUtils.showToast(activity, activity.getStringCompat(R.string.get_local_phone_null))
            }
        }

        // 绑定政策回调
        policyText?.movementMethod = LinkMovementMethod.getInstance()
        // The span is rebuilt on every resume from operatorString, using the quick_login_policy
        // template rather than the dialog's only_quick_login_policy.
        policyText?.text = getPolicySpan()
        policyText?.highlightColor = Color.TRANSPARENT
    }

    /*=============================================
                         Function
    =============================================*/

    /**
     * 运营授权隐私政策 Span
     */
    @Suppress("KotlinConstantConditions")
    private fun getPolicySpan(): SpannableString {
        var policy = ""
        var jumpUrl = ""
        SadaActivityManager.topActivity.apply {
            // This is the same operator lookup as in QuickLoginPolicyDialog; names that do not
            // match leave policy and jumpUrl at their initial values.
            when (operatorString) {
                "中国联通" -> {
                    policy = getStringCompat(R.string.quick_login_policy_cucc)
                    jumpUrl = "https://ms.zzx9.cn/html/oauth/protocol2.html"
                }

                "中国移动" -> {
                    policy = getStringCompat(R.string.quick_login_policy_cmcc)
                    jumpUrl = "https://wap.cmpassport.com/resources/html/contract.html"
                }

                "中国电信" -> {
                    policy = getStringCompat(R.string.quick_login_policy_ctcc)
                    jumpUrl = "https://e.189.cn/sdk/agreement/content.do?type=main&appKey=&hidetop=true&returnUrl="
                }
            }
            val fullText =  String.format(getStringCompat(R.string.quick_login_policy), policy)
            return SpannableString(fullText).apply {
                val contentList = arrayOf(
                    policy,
                    getStringCompat(R.string.user_service_policy_text),
                    getStringCompat(R.string.user_privacy_policy_text)
                )
                val jumpUrlList = arrayOf(
                    jumpUrl,
                    getStringCompat(R.string.server_url) + "agreement?id=1",
                    getStringCompat(R.string.server_url) + "agreement?id=2"
                )
                // For example, if the service title has length 8 and first appears at index 20,
                // its span covers [20, 28). Only the first occurrence is linked, and a title not
                // found gets no span.
                for (i in contentList.indices) {
                    val startIndex = fullText.indexOf(contentList[i])
                    val endIndex = startIndex + contentList[i].length
                    if (startIndex >= 0) {
                        setSpan(
                            object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    // The link launches from the SDK page's activity through
                                    // getActivity, while the strings above came from
                                    // SadaActivityManager.topActivity.
                                    WebActivity.startActivity(
                                        getActivity(),
                                        jumpUrlList[i],
                                        contentList[i]
                                    )
                                }
                                // Uses the same link styling as the dialog: bg_color_nine, with no
                                // underline or shadow.
                                override fun updateDrawState(ds: TextPaint) {
                                    ds.color = getColorCompat(R.color.bg_color_nine)
                                    ds.isUnderlineText = false
                                    ds.clearShadowLayer()
                                }
                            },
                            startIndex, endIndex,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        }
    }

    /**
     * Only delegates to the base class; the fields holding views are not cleared here.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}

/*
 * Shows a consent dialog for one-tap login that lists an operator authorization policy next to the
 * app's service and privacy agreements, each as a tappable link that opens WebActivity. onCreate
 * fills the labels with strings read through SadaActivityManager.topActivity, installs the span
 * built by getPolicySpan, and wires the two buttons. The caller sets onAgreeClickListener before
 * the agree button is tapped. Agreeing runs that listener and then dismisses the dialog, while
 * disagreeing only dismisses it.
 */
package com.example.sadas.ui.login

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.view.SadaTextView

@SuppressLint("SetTextI18n")
class QuickLoginPolicyDialog(context: Context, private val operatorName: String): Dialog(
    context, R.style.TransparentDialog
) {

    /**
     * Set by the owner before show(), and called only from the agree button. When it is null,
     * agreeing just closes the dialog.
     */
    var onAgreeClickListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_quick_login_policy)
        // The back key cancels the dialog but a tap outside does not, so the user has to press
        // back or pick one of the two buttons.
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        // The transparent window background and full width let the layout draw its own shape, and
        // the height follows the content.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val topActivity = SadaActivityManager.topActivity
        findViewById<SadaTextView>(R.id.tvTitle).text = topActivity.getStringCompat(R.string.read_and_agree_policy_text)
        findViewById<SadaTextView>(R.id.tvDisagree).text = topActivity.getStringCompat(R.string.disagree_text)
        findViewById<SadaTextView>(R.id.tvAgree).text = topActivity.getStringCompat(R.string.read_and_agree_text)
        findViewById<SadaTextView>(R.id.tvPrivacyPolicyText).text = getPolicySpan()
        // LinkMovementMethod routes taps to the ClickableSpans; without it the links are drawn but
        // do nothing. The transparent highlight hides the tint on a pressed span.
        findViewById<SadaTextView>(R.id.tvPrivacyPolicyText).movementMethod = LinkMovementMethod.getInstance()
        findViewById<SadaTextView>(R.id.tvPrivacyPolicyText).highlightColor = Color.TRANSPARENT
        findViewById<SadaTextView>(R.id.tvDisagree).singleClick {
            dismiss()
        }

        findViewById<SadaTextView>(R.id.tvAgree).singleClick {
            onAgreeClickListener?.invoke()
            dismiss()
        }
    }

    /*=============================================
                         Function
    =============================================*/

    /**
     * 隐私政策 Span
     */
    @Suppress("KotlinConstantConditions")
    private fun getPolicySpan(): SpannableString {
        // operatorName selects one of three fixed operator-name branches. Any other value leaves
        // policy and jumpUrl at their initial values.
        var policy = ""
        var jumpUrl = ""
        val topActivity = SadaActivityManager.topActivity
        topActivity.apply {
            when (operatorName) {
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
            // The only_quick_login_policy template receives the operator policy title through its
            // format argument. The adapter's own span uses a different template.
            val fullText =  String.format(getStringCompat(R.string.only_quick_login_policy), policy)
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
                // Each title is found by its first occurrence in fullText. For example, a title of
                // length 6 found at index 4 gets a span over [4, 10). A title not found gets no
                // link, and the shared index i keeps contentList and jumpUrlList paired.
                for (i in contentList.indices) {
                    val startIndex = fullText.indexOf(contentList[i])
                    val endIndex = startIndex + contentList[i].length
                    if (startIndex >= 0) {
                        setSpan(
                            object : ClickableSpan() {
                                // Opens the paired URL in WebActivity from the top activity and
                                // passes the tapped title as the third argument.
                                override fun onClick(widget: View) {
                                    WebActivity.startActivity(
                                        topActivity,
                                        jumpUrlList[i],
                                        contentList[i]
                                    )
                                }
                                // Draws the links in bg_color_nine with no underline or shadow,
                                // replacing the default link style.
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

}

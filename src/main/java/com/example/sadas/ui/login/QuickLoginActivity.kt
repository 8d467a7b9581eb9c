/*
 * Runs one-tap phone login through the SecVerify SDK and falls back to LoginActivity when that
 * login cannot finish. initView starts pre-verification, and MyPreVerifyCallback then launches the
 * verify step with MyVerifyCallback, whose token goes to the view model; the loginResult observer
 * then saves the login, merges history and closes this screen. A WeChat access token posted on the
 * event bus offers a second path through fetchWechatLogin. Both callback classes reach the
 * activity only through a WeakReference and skip their navigation once it is finishing or
 * destroyed. The IS_START_AWARD_PAGE_KEY extra is passed to every fallback and decides whether
 * TaskWelfareActivity opens after success.
 */
package com.example.sadas.ui.login

import android.content.Context
import android.content.Intent
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.api.domain.NewUserWelfareApiData
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.dialog.NewUserWelfareDialog
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.showToast
import com.example.sadas.store.saveLoginStore
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.putSpValue
import com.example.sadas.ui.task.TaskWelfareActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.mob.secverify.PreVerifyCallback
import com.mob.secverify.SecVerify
import com.mob.secverify.VerifyCallback
import com.mob.secverify.common.exception.VerifyException
import com.mob.secverify.datatype.VerifyResult
import java.lang.ref.WeakReference

/**
 * @description 快速登录
 */
class QuickLoginActivity : BaseVmActivity<QuickLoginViewModel>() {

    companion object {
        /** 是否是从领取页面启动的 */
        private const val IS_START_AWARD_PAGE_KEY = "is_start_award_page_key"

        /**
         * 启动QuickLoginActivity
         * @param context Context?
         * @param isStartAwardPage Boolean
         */
        fun startActivity(
            context: Context?,
            isStartAwardPage: Boolean = false,
        ) {
            // A null context starts nothing.
            context?.let {
                val intent = Intent(it, QuickLoginActivity::class.java)
                intent.putExtra(IS_START_AWARD_PAGE_KEY, isStartAwardPage)
                it.startActivity(intent)
            }
        }
    }

    /**
     * The userGuide observer fills this; if login finishes before the guide arrives it is still
     * null and the welfare dialog shows "1".
     */
    private var mNewUserWelfareApiData: NewUserWelfareApiData? = null

    override fun layoutRes(): Int {
        return R.layout.activity_quick_login
    }

    override fun viewModelClass() = QuickLoginViewModel::class.java
    override fun initView() {


        // Loading stays shown until either MyPreVerifyCallback method hides it.
        mViewModel.changeLoadingShow(true)

        overridePendingTransition(0,0)

        //设置状态栏深色模式
        changeStatusBarDarkMode(true)

        // Closes any authorization page still open before new settings and a new pre-verification
        // are applied.
        SecVerify.finishOAuthPage()
        //设置超时时间
        SecVerify.setTimeOut(4000)
        //自动关闭授权页面
        SecVerify.autoFinishOAuthPage(true)
        // The callback holds only a weak reference, so a pending pre-verification does not keep
        // this activity alive.
        SecVerify.preVerify(MyPreVerifyCallback(this))
    }

    override fun initData() {
        mViewModel.getUserGuide()
    }

    override fun initObserver() {


        // The login is stored and the screen closed only inside the block passed to mergeHistory.
        mViewModel.loginResult.observe(this) { loginApiData ->

            mViewModel.mergeHistory {
                saveLoginStore(loginApiData)
                putSpValue("agree_privacy_policy_key", true)
                SecVerify.finishOAuthPage()
                // Reads the extra set by startActivity, and defaults to false when it is absent.
                if (intent.getBooleanExtra(IS_START_AWARD_PAGE_KEY, false)) {
                    //领取入口页面进入的进行跳转回去
                    TaskWelfareActivity.startActivity(this@QuickLoginActivity, fromPageId = "mainPage")
                }
                // The dialog below is shown on the main activity rather than here, because this
                // activity is already finishing.
                finish()
                //首次登录处理下
                if (loginApiData.isFirstLogin == true) {
                    SadaActivityManager.getMainActivity()?.let {
                        //展示新用户福利弹框
                        NewUserWelfareDialog(
                            it, mNewUserWelfareApiData?.text ?: "1"
                        ).show()
                    }
                } else {
                    // Shown through the application, so the toast does not depend on this
                    // finishing activity.
                    SadaApplication.application.showToast(getStringCompat(R.string.already_login))
                }

                showToast(R.string.login_success_text)
            }
        }

        mViewModel.userGuide.observe(this) {
            mNewUserWelfareApiData = it
        }

        // Empty tokens are ignored; a non-empty one goes to fetchWechatLogin, whose callback opens
        // LoginActivity with the same award-page flag and closes this screen.
        LiveEventBus.get("wx_login_access_token", String::class.java).observe(this) {
            if (it.isNotEmpty()) {
                mViewModel.fetchWechatLogin(it) {
                    LoginActivity.startActivity(
                        this,
                        isStartAwardPage = intent.getBooleanExtra(IS_START_AWARD_PAGE_KEY, false)
                    )
                    SecVerify.finishOAuthPage()
                    finish()
                }
            }
        }

    }

    override fun needInjectLoadingView(): Boolean {
        return true
    }


    /**
     * Disables the exit animation, just as initView disabled the enter one; this happens before
     * super.onDestroy runs.
     */
    override fun onDestroy() {
        overridePendingTransition(0,0)
        super.onDestroy()
    }

    /**
     * 获取到token之后的回调类
     */
    class MyVerifyCallback(private var weakActivity: WeakReference<QuickLoginActivity>) :
        VerifyCallback() {
        /**
         * Opens LoginActivity with the award-page flag, then closes the authorization page and
         * this activity. The guard skips all of this if the activity is already finishing or
         * destroyed, because SDK callbacks can arrive late.
         */
        override fun onOtherLogin() {
            //用户点击其他方式按钮的回调
            weakActivity.get()?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    LogHelper.i("SecVerify", "调用其他登录方式")
                    LoginActivity.startActivity(
                        it,
                        isStartAwardPage = it.intent.getBooleanExtra(IS_START_AWARD_PAGE_KEY, false)
                    )
                    SecVerify.finishOAuthPage()
                    it.finish()
                }
            }

        }

        /**
         * Cancelling closes the authorization page and this activity without opening another login
         * screen.
         */
        override fun onUserCanceled() {
            weakActivity.get()?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    LogHelper.i("SecVerify", "取消验证授权")
                    SecVerify.finishOAuthPage()
                    it.finish()
                }
            }
        }

        /**
         * 失败的回调
         */
        override fun onFailure(verifyException: VerifyException?) {
            weakActivity.get()?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    LogHelper.e("SecVerify", "一键登录失败")
                    SecVerify.finishOAuthPage()
                    LoginActivity.startActivity(
                        it,
                        isStartAwardPage = it.intent.getBooleanExtra(IS_START_AWARD_PAGE_KEY, false)
                    )
                    it.finish()
                    SadaApplication.application.showToast(
                        it.getStringCompat(R.string.quick_login_fail_switch_code)
                    )
                }
            }
        }

        /**
         * 获取到token的回调
         */
        override fun onComplete(verifyResult: VerifyResult) {
            weakActivity.get()?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    // These three values go unchanged to fetchVerifyQuickLogin for the server
                    // check; if it calls onFail, the flow falls back to LoginActivity with the
                    // award-page flag and shows the switch-to-code toast.
                    val opToken = verifyResult.opToken
                    val token = verifyResult.token
                    val operator = verifyResult.operator
                    LogHelper.i("SecVerify", "operator运营商" + operator)
                    //调用后台token验证手机号
                    it.mViewModel.fetchVerifyQuickLogin(
                        token,
                        opToken,
                        operator,
                        onFail = {
                            LoginActivity.startActivity(
                                it,
                                isStartAwardPage = it.intent.getBooleanExtra(IS_START_AWARD_PAGE_KEY, false)
                            )
                            SecVerify.finishOAuthPage()
                            it.finish()

                            SadaApplication.application.showToast(
                                it.getStringCompat(R.string.quick_login_fail_switch_code)
                            )
                        }
                    )
                }
            }

        }
    }

    /**
     * 预取号回调类
     */
    class MyPreVerifyCallback(loginActivity: QuickLoginActivity) : PreVerifyCallback() {

        /**
         * If this reference has been cleared, every step below that needs the activity does
         * nothing.
         */
        private val weakActivity = WeakReference(loginActivity)

        override fun onFailure(verifyException: VerifyException?) {

            weakActivity.get()?.let {
                // Loading is hidden even when the activity is finishing, unlike the fallback
                // below, which is guarded.
                it.mViewModel?.changeLoadingShow(false)
            }

            // Logs the SDK's message, or null when no exception was given.
            LogHelper.d("SecVerify", "预登陆请求失败,调用原始登录方案:${verifyException?.message}")
            weakActivity.get()?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    LogHelper.e("SecVerify", "一键登录失败")
                    SecVerify.finishOAuthPage()
                    LoginActivity.startActivity(
                        it,
                        isStartAwardPage = it.intent.getBooleanExtra(QuickLoginActivity.IS_START_AWARD_PAGE_KEY, false)
                    )
                    it.finish()

                }
            }
        }

        override fun onComplete(data: Void?) {

            weakActivity.get()?.let {
                it.mViewModel?.changeLoadingShow(false)
            }

            LogHelper.d("SecVerify", "预登陆请求成功")
            // Portrait and landscape UI settings are both reset to null before
            // SecVerifyLoginAdapter is registered and verify is called.
            SecVerify.setUiSettings(null)
            SecVerify.setLandUiSettings(null)
            SecVerify.setAdapterClass(SecVerifyLoginAdapter::class.java)
            // MyVerifyCallback reuses the same weak reference, so neither callback holds the
            // activity strongly.
            SecVerify.verify(MyVerifyCallback(weakActivity))
        }
    }
}

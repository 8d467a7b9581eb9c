/*
 * Logs in with a phone number and an SMS code through QuickLoginViewModel, loading the new-user
 * guide text at start. When loginResult arrives, the guest's data is merged first; only then is
 * the login stored and announced, the privacy agreement marked, any follow-up screens opened and
 * the activity closed.
 */
package com.example.sadas.ui.login

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.dialog.NewUserWelfareDialog
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.store.saveLoginStore
import com.example.sadas.ui.task.TaskWelfareActivity
import com.example.sadas.utils.putSpValue

/** Login with a phone number and the code the server sends to it. */
class LoginActivity : BaseVmActivity<QuickLoginViewModel>() {

    override fun layoutRes() = R.layout.activity_login

    override fun viewModelClass() = QuickLoginViewModel::class.java

    /**
     * Trimmed text of an input; an empty field gives an empty string, which is sent as it is.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    override fun initView() = changeStatusBarDarkMode(true)

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick { finish() }
        findViewById<TextView>(R.id.tvGetCode).singleClick { mViewModel.sendLoginCode(text(R.id.etPhone)) }
        findViewById<TextView>(R.id.tvLogin).singleClick { mViewModel.fetchCodeLogin(text(R.id.etPhone), text(R.id.etCode)) }
    }

    override fun initObserver() {
        mViewModel.codeSent.observe(this) { showToast(R.string.login_code_sent) }
        mViewModel.loginResult.observe(this) { data ->
            mViewModel.mergeHistory {
                saveLoginStore(data)
                putSpValue("agree_privacy_policy_key", true)
                if (intent.getBooleanExtra(IS_START_AWARD_PAGE_KEY, false)) {
                    TaskWelfareActivity.startActivity(this, fromPageId = "mainPage")
                }
                if (data.isFirstLogin == true) {
                    SadaActivityManager.getMainActivity()?.let {
                        // Shown on the main activity because this one finishes right after; "1" is
                        // used when the guide has not loaded.
                        NewUserWelfareDialog(it, mViewModel.userGuide.value?.text ?: "1").show()
                    }
                }
                showToast(R.string.login_success_text)
                finish()
            }
        }
    }

    override fun initData() {
        mViewModel.getUserGuide()
    }

    companion object {
        private const val IS_START_AWARD_PAGE_KEY = "is_start_award_page_key"

        fun startActivity(context: Context?, isStartAwardPage: Boolean = false) {
            context?.startActivity(
                Intent(context, LoginActivity::class.java).putExtra(IS_START_AWARD_PAGE_KEY, isStartAwardPage)
            )
        }
    }
}

/*
 * Offers log out. The button is shown only when isLogin() is true while the view is set up.
 * Tapping it clears the stored login and closes the page.
 */
package com.example.sadas.ui.setting

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.view.isVisible
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.initTitleBar
import com.example.sadas.ext.singleClick
import com.example.sadas.store.clearLoginStore
import com.example.sadas.store.isLogin

/** Settings: log out. */
class SettingActivity : BaseVmActivity<BaseViewModel>() {
    override fun layoutRes() = R.layout.activity_setting

    override fun viewModelClass() = BaseViewModel::class.java

    override fun initView() {
        initTitleBar(R.string.setting_text)
        // Visibility is decided once, when the view is set up.
        findViewById<View>(R.id.tvLogout).isVisible = isLogin()
    }

    override fun initListener() {
        findViewById<View>(R.id.tvLogout).singleClick {
            // Only the stored login is cleared here; other screens must refresh themselves.
            clearLoginStore()
            finish()
        }
    }

    companion object {
        fun startActivity(context: Context?) {
            context?.startActivity(Intent(context, SettingActivity::class.java))
        }
    }
}

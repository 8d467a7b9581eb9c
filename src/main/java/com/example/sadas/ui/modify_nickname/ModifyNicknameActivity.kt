/*
 * Lets the user edit their nickname. The screen is prefilled from the extra that startActivity
 * puts in the intent. Save sends the text to UserViewModel, and the user-info event, the toast and
 * finish run only after the server call returns.
 */
package com.example.sadas.ui.modify_nickname

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.initTitleBar
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.user.UserViewModel
import com.jeremyliao.liveeventbus.LiveEventBus

/** Edits the nickname and saves it on the server; the "my" page reloads the user info. */
class ModifyNicknameActivity : BaseVmActivity<UserViewModel>() {
    override fun layoutRes() = R.layout.activity_modify_nickname

    override fun viewModelClass() = UserViewModel::class.java

    override fun initView() {
        initTitleBar(R.string.modify_nickname_text)
        // Prefills the field with the nickname passed by startActivity.
        findViewById<EditText>(R.id.etNickname).setText(intent.getStringExtra(NICKNAME_KEY))
    }

    override fun initListener() {
        findViewById<View>(R.id.tvSave).singleClick {
            // The text is sent as typed, and the callback runs only after the modify call returns
            // without throwing.
            mViewModel.fetchModifyNickname(findViewById<EditText>(R.id.etNickname).text.toString()) {
                // Posting true on "user_info_update" tells any observers to reload the user info
                // before this screen closes.
                LiveEventBus.get("user_info_update", Boolean::class.java).post(true)
                showToast(R.string.modify_success_text)
                finish()
            }
        }
    }

    companion object {
        private const val NICKNAME_KEY = "nickname_key"

        fun startActivity(context: Context?, nickname: String) {
            context?.startActivity(Intent(context, ModifyNicknameActivity::class.java).putExtra(NICKNAME_KEY, nickname))
        }
    }
}

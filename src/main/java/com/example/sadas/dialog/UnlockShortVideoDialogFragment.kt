/*
 * Asks how to unlock a drama episode whose number arrives in the arguments bundle built by
 * newInstance. The host assigns the three callbacks before showing the dialog. Each button
 * dismisses the dialog and then calls its own callback. Every dismissal, by button or otherwise,
 * also calls onFinish from onDismiss.
 */
package com.example.sadas.dialog

import android.content.DialogInterface
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.dialog_unlock_short_video.*

/** A locked drama episode: unlock it with a reward ad or by becoming a member. */
class UnlockShortVideoDialogFragment : BaseVmDialogFragment<BaseViewModel>() {

    // These default to no-ops, so an unset callback does nothing. They are plain fields and are
    // not stored in the arguments, so a fragment recreated by the system has only the defaults.
    var onClickAdv: () -> Unit = {}
    var onClickVip: () -> Unit = {}
    var onFinish: () -> Unit = {}

    companion object {
        private const val INDEX_KEY = "index_key"

        /**
         * initView reads the index back with requireArguments(), so build the dialog only through
         * here. For example, newInstance(5) passes 5 as the unlock title's format argument.
         */
        fun newInstance(index: Int) = UnlockShortVideoDialogFragment().apply { arguments = bundleOf(INDEX_KEY to index) }
    }

    override fun layoutRes() = R.layout.dialog_unlock_short_video
    override fun viewModelClass() = BaseViewModel::class.java

    override fun initView() {
        tvUnlockTitle.text = getString(R.string.short_video_unlock_title_text, requireArguments().getInt(INDEX_KEY))
    }

    override fun initListener() {
        tvUnlockByAdv.singleClick {
            dismiss()
            onClickAdv()
        }
        tvUnlockOpenVip.singleClick {
            dismiss()
            onClickVip()
        }
    }

    // This runs however the dialog closes, including after either button, so onFinish fires on
    // every dismissal in addition to onClickAdv or onClickVip.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onFinish()
    }

    fun show(manager: FragmentManager) = show(manager, "UnlockShortVideo")
}

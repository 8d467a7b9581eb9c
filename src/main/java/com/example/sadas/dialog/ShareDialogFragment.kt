/*
 * Shows a full-width bottom sheet with share-to-friend, share-to-circle and cancel buttons.
 * Callers set the two share actions before showing it, and each tap dismisses the sheet and then
 * runs its action.
 */
package com.example.sadas.dialog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick

/** Share to a WeChat chat or to moments. */
class ShareDialogFragment : BaseVmDialogFragment<BaseViewModel>() {
    /**
     * Null until set, so tapping an unset share button only dismisses the sheet.
     */
    private var toFriend: (() -> Unit)? = null
    private var toFriendCircle: (() -> Unit)? = null

    fun setOnClickShareToFriend(action: () -> Unit) {
        toFriend = action
    }

    fun setOnClickShareToFriendCircle(action: () -> Unit) {
        toFriendCircle = action
    }

    override fun layoutRes() = R.layout.dialog_share

    override fun viewModelClass() = BaseViewModel::class.java

    override fun onStart() {
        super.onStart()
        // Done in onStart, when the dialog window exists, to pin the sheet to the bottom at full
        // width.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun initListener() {
        mapOf(R.id.tvShareFriend to { toFriend?.invoke() }, R.id.tvShareCircle to { toFriendCircle?.invoke() }, R.id.tvCancel to {})
            .forEach { (id, action) ->
                requireView().findViewById<TextView>(id).singleClick {
                    // Dismissing comes first, so every button closes the sheet; cancel's action is
                    // empty.
                    dismiss()
                    action()
                }
            }
    }

    fun show(manager: FragmentManager) = show(manager, "ShareDialogFragment")

    companion object {
        fun newInstance() = ShareDialogFragment()
    }
}

/*
 * Shows a centered dialog announcing a sign-in gold reward. newInstance stores the amount in the
 * fragment arguments, initView turns it into the "+N" label, and the close icon or the content
 * image dismisses the dialog.
 */
package com.example.sadas.ui.task.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.dialog_sign_success.*

class TaskSignSuccessDialog: BaseVmDialogFragment<BaseViewModel>() {

    companion object {
        private const val SIGN_GOLD_NUM = "sign_gold_num"
        /**
         * The amount travels in the arguments Bundle rather than a field, so the framework
         * restores it if the fragment is recreated.
         */
        fun newInstance(signGolds: Int): TaskSignSuccessDialog =
            TaskSignSuccessDialog().apply {
                val bundle = Bundle()
                bundle.putInt(SIGN_GOLD_NUM, signGolds)
                arguments = bundle
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The dialog already exists when onCreateView runs, so its window animation and gravity
        // can be set before the base class inflates the layout.
        dialog?.window?.apply {
            attributes = attributes?.apply {
                windowAnimations = R.style.ScaleInOutAlphaAnimation
                gravity = Gravity.CENTER
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun layoutRes(): Int = R.layout.dialog_sign_success

    override fun initView() {
        // Falls back to 0, shown as "+0", when arguments are missing or lack the key.
        val signGoldNum = arguments?.getInt(SIGN_GOLD_NUM, 0) ?: 0
        tvGetNum.text = "+$signGoldNum"
    }

    override fun viewModelClass(): Class<BaseViewModel>? = BaseViewModel::class.java

    override fun initListener() {
        ivClose.singleClick {
            dismiss()
        }
        ivContent.singleClick {
            dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        // Clears the window animation once the fragment stops, so later window transitions run
        // without the scale effect.
        dialog?.window?.setWindowAnimations(0)
    }
}

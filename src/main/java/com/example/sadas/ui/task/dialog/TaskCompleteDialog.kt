/*
 * Shows the reward text from a completed task as a ready-made string. The string is passed through
 * arguments and displayed unchanged. The dialog closes when the close icon or content image is
 * tapped, or by itself 3000 ms after each onResume. Window animation and centering are set the
 * same way as in the exchange dialogs.
 */
package com.example.sadas.ui.task.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick

class TaskCompleteDialog : BaseVmDialogFragment<BaseViewModel>() {

    companion object {
        private const val TASK_GOLD_NUM = "task_gold_num"

        /**
         * Takes a string rather than a number, so the caller controls the full text, such as a
         * leading plus sign.
         */
        fun newInstance(taskGolds: String): TaskCompleteDialog {
            return TaskCompleteDialog()
                .apply {
                    arguments = Bundle().apply {
                        putString(TASK_GOLD_NUM, taskGolds)
                    }
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.apply {
            attributes = attributes?.apply {
                windowAnimations = R.style.ScaleInOutAlphaAnimation
                gravity = Gravity.CENTER
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun initView() {
        // Falls back to "+0" only when the arguments or the key are absent.
        val taskGoldsNum = arguments?.getString(TASK_GOLD_NUM) ?: "+0"
        requireView().findViewById<TextView>(R.id.tvGetNum).run {
            text = taskGoldsNum
        }
    }

    override fun onResume() {
        super.onResume()
        // 3秒后自动关闭
        requireView().findViewById<ImageView>(R.id.ivClose)?.postDelayed({
            if (dialog?.isShowing == true) {
                dismiss()
            }
        }, 3000)
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.ivClose).singleClick {
            dismiss()
        }
        // Tapping the content image closes the dialog too.
        requireView().findViewById<ImageView>(R.id.ivContent).singleClick {
            dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        // Clearing the animation in onStop stops the scale effect from replaying when the host
        // returns.
        dialog?.window?.setWindowAnimations(0)
    }

    override fun layoutRes(): Int {
        return R.layout.dialog_task_complete
    }

    override fun viewModelClass(): Class<BaseViewModel>? {
        return BaseViewModel::class.java
    }

}

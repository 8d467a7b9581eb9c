/*
 * Tells the user how many VIP days the exchange gave them. The day count is passed through
 * arguments and formatted into the exchange_success_content string. Both the close icon and the
 * tvExperience button just dismiss the dialog. Its window setup and onStop handling match the
 * confirm dialog.
 */
package com.example.sadas.ui.task.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.view.SadaTextView

/**
 * 兑换VIP成功的弹窗
 */
class GoldExchangeSuccessDialog : BaseVmDialogFragment<BaseViewModel>() {

    companion object {
        private const val VIP_DAYS = "vip_days"
        private const val GIFT_NAME = "gift_name"

        /**
         * Only the day count is stored, so the dialog can be rebuilt from its arguments.
         */
        fun newInstance(days: Int): GoldExchangeSuccessDialog {
            return GoldExchangeSuccessDialog()
                .apply {
                    arguments = Bundle().apply {
                        putInt(VIP_DAYS, days)
                    }
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window animation and centering are applied before the base class inflates the
        // layout.
        dialog?.window?.apply {
            attributes = attributes?.apply {
                windowAnimations = R.style.ScaleInOutAlphaAnimation
                gravity = Gravity.CENTER
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun initView() {
        // Shows 0 when arguments or the key are missing.
        val vipDays = arguments?.getInt(VIP_DAYS) ?: 0
        requireView().findViewById<SadaTextView>(R.id.tvContent).run {
            text = String.format(
                getStringCompat(this@GoldExchangeSuccessDialog.context, R.string.exchange_success_content),
                vipDays
            )
        }
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.ivClose).singleClick {
            dismiss()
        }
        // This button only dismisses the dialog and starts nothing further.
        requireView().findViewById<SadaTextView>(R.id.tvExperience).singleClick {
            dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        // Removes the scale effect so the dialog does not re-animate when its host is shown again.
        dialog?.window?.setWindowAnimations(0)
    }

    override fun layoutRes(): Int {
        return R.layout.dialog_exchange_vip_success
    }

    override fun viewModelClass(): Class<BaseViewModel>? {
        return BaseViewModel::class.java
    }
}

/*
 * Asks the user to confirm spending gold on VIP days. newInstance puts the gold count and day
 * count into arguments, and initView formats them into the title and body text. The gold phrase in
 * the body is colored orange. Confirm dismisses the dialog and then runs onConfirmExchangeEvent,
 * which the caller sets after creation. That callback lives only on this instance and is not kept
 * in the arguments.
 */
package com.example.sadas.ui.task.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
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
 * 确认弹窗
 */
class GoldExchangeConfirmDialog : BaseVmDialogFragment<BaseViewModel>() {
    /**
     * Stays null unless the caller sets it; while null, Confirm only closes the dialog.
     */
    var onConfirmExchangeEvent: (() -> Unit)? = null

    companion object {
        private const val VIP_DAYS = "vip_days"
        private const val NEED_GOLD_NUM = "need_gold_num"
        private const val GIFT_NAME = "gift_name"

        /**
         * The values go into arguments so they survive fragment recreation. initView reads them
         * back and falls back to 0.
         */
        fun newInstance(vipDays: Int, goldNum: Int): GoldExchangeConfirmDialog {
            return GoldExchangeConfirmDialog()
                .apply {
                    arguments = Bundle().apply {
                        putInt(NEED_GOLD_NUM, goldNum)
                        putInt(VIP_DAYS, vipDays)
                    }
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Sets the scale animation and centers the window before the base class inflates the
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
        // getInt returns 0 for a missing key, and ?: 0 covers null arguments.
        val needGoldNum = arguments?.getInt(NEED_GOLD_NUM) ?: 0
        val vipDays = arguments?.getInt(VIP_DAYS) ?: 0
        // The gold phrase is formatted on its own so its exact text can be found inside the body.
        val theGoldNum = String.format(getStringCompat(context, R.string.some_gold), needGoldNum)
        requireView().findViewById<SadaTextView>(R.id.tvTitle).run {
            text = String.format(
                getStringCompat(this@GoldExchangeConfirmDialog.context, R.string.confirm_exchange_title),
                vipDays
            )
        }
        requireView().findViewById<SadaTextView>(R.id.tvContent).run {
            val needConsumeString = String.format(
                getStringCompat(this@GoldExchangeConfirmDialog.context, R.string.this_gift_will_need_num),
                theGoldNum
            )
            val ss = SpannableString(needConsumeString)
            // The body template must contain the phrase verbatim. If it does not, indexOf returns
            // -1 and the span range becomes invalid. Only the first occurrence is colored.
            val startIndex = needConsumeString.indexOf(theGoldNum)
            ss.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF865B")),
                startIndex,
                startIndex + theGoldNum.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            text = ss
        }
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.ivClose).singleClick {
            dismiss()
        }
        requireView().findViewById<SadaTextView>(R.id.tvCancel).singleClick {
            dismiss()
        }
        requireView().findViewById<SadaTextView>(R.id.tvConfirm).singleClick {
            dismiss()
            // Dismissing first means the dialog is already closing when the exchange action
            // starts.
            onConfirmExchangeEvent?.invoke()
        }
    }

    override fun onStop() {
        super.onStop()
        // Clearing the animation here means the window reappears without the scale effect when the
        // host returns to the foreground.
        dialog?.window?.setWindowAnimations(0)
    }

    override fun layoutRes(): Int {
        return R.layout.dialog_exchange_vip_confirm
    }

    override fun viewModelClass(): Class<BaseViewModel>? {
        return BaseViewModel::class.java
    }
}

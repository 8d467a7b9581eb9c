package com.example.sadas.a_ttadv.dialog

import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.dialog.OptionsDialogFragment

/** A locked episode: unlock it with a reward ad (1) or with VIP (2). */
class BuyVipLookAdvTipDialog : OptionsDialogFragment() {
    private var onButton: (Int) -> Unit = {}
    private var onReport: (Int) -> Unit = {}

    override fun initView() {
        title(getString(R.string.locked_episode_text))
        option(getString(R.string.look_adv_unlock_text)) { onReport(1); onButton(1) }
        option(getString(R.string.open_vip_text)) { onReport(2); onButton(2) }
    }

    companion object {
        /** Shows the dialog over the top activity ([type] 1: an audio-book episode); [onButton] and [onReport] get the chosen button. */
        fun lookAdv(type: Int, onButton: (Int) -> Unit, onReport: (Int) -> Unit) {
            val activity = SadaActivityManager.topActivity ?: return
            BuyVipLookAdvTipDialog().apply {
                this.onButton = onButton
                this.onReport = onReport
            }.show(activity.supportFragmentManager)
        }
    }
}

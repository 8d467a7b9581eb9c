/*
 * Offers sleep-timer choices in an options dialog and reports them through two listeners set
 * before showing. onChoose receives 15, 30, 60 or 90 minutes, or 0 from the cancel option, and
 * onCustom fires for the custom choice.
 */
package com.example.sadas.a_audio_book.dialog

import com.example.sadas.R
import com.example.sadas.dialog.OptionsDialogFragment

/** The sleep timer: a number of minutes (0: off), or the custom choice. */
class ChooseTimeOffDialogFragment : OptionsDialogFragment() {
    private var onCustom: () -> Unit = {}
    private var onChoose: (Int) -> Unit = {}

    fun setOnCustomTimeOffClickListener(l: () -> Unit) {
        onCustom = l
    }

    fun setOnChooseTimeToOff(listener: (Int) -> Unit) {
        onChoose = listener
    }

    override fun initView() {
        title(getString(R.string.time_off_text))
        listOf(15, 30, 60, 90).forEach { minute -> option(getString(R.string.time_off_minute_text, minute)) { onChoose(minute) } }
        option(getString(R.string.custom_time_off_text)) { onCustom() }
        // The cancel option reports 0, the value meaning off.
        option(getString(R.string.time_off_cancel_text)) { onChoose(0) }
    }

    companion object {
        fun newInstance() = ChooseTimeOffDialogFragment()
    }
}

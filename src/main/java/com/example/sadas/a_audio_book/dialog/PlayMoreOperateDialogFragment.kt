/*
 * Shows a feedback option, which calls the listener from setOnFeedbackClickListener (a no-op by
 * default), and a cancel option with an empty action.
 */
package com.example.sadas.a_audio_book.dialog

import com.example.sadas.R
import com.example.sadas.dialog.OptionsDialogFragment

/** More actions of the play page: feedback. */
class PlayMoreOperateDialogFragment : OptionsDialogFragment() {
    private var onFeedback: () -> Unit = {}

    /**
     * Set this before the dialog is shown.
     */
    fun setOnFeedbackClickListener(l: () -> Unit) {
        onFeedback = l
    }

    override fun initView() {
        option(getString(R.string.feedback_text)) { onFeedback() }
        option(getString(R.string.cancel_text)) {}
    }

    companion object {
        fun newInstance() = PlayMoreOperateDialogFragment()
    }
}

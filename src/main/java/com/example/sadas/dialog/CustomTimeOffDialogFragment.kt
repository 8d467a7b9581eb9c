/*
 * Adds a numeric field to the options box and, on confirm, passes the typed minutes to the
 * listener.
 */
package com.example.sadas.dialog

import android.text.InputType
import com.example.sadas.R
import com.example.sadas.view.SadaEditTextView

/** The sleep timer with minutes typed in. */
class CustomTimeOffDialogFragment : OptionsDialogFragment() {
    private var onChoose: (Int) -> Unit = {}

    fun setOnChooseTimeToOff(listener: (Int) -> Unit) {
        onChoose = listener
    }

    override fun initView() {
        title(getString(R.string.custom_time_off_text))
        val input = SadaEditTextView(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.input_minute_text)
            box.addView(this)
        }
        // Empty text or text too long for an Int gives null from toIntOrNull, so the listener is
        // skipped, though the dialog has already closed.
        option(getString(R.string.confirm_text)) { input.text.toString().toIntOrNull()?.let(onChoose) }
    }

    companion object {
        fun newInstance() = CustomTimeOffDialogFragment()
    }
}

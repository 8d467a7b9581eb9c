package com.example.sadas.dialog

/**
 * A confirm dialog: the text ([tip] or [content]), the confirm button ([confirmText] or [leftTxt]) and the
 * cancel button ([cancelText] or [rightTxt]). Confirming runs [onClickLeft] and [confirmCallback].
 */
data class ConfirmDialogConfig(
    val content: String = "",
    val leftTxt: String = "",
    val rightTxt: String = "",
    val onClickLeft: () -> Unit = {},
    val tip: String = "",
    val confirmText: String = "",
    val cancelText: String = "",
    val confirmCallback: () -> Unit = {}
)

class ConfirmDialogFragment : OptionsDialogFragment() {
    private var config = ConfirmDialogConfig()

    override fun initView() {
        title(config.tip.ifEmpty { config.content })
        option(config.confirmText.ifEmpty { config.leftTxt }) {
            config.onClickLeft()
            config.confirmCallback()
        }
        option(config.cancelText.ifEmpty { config.rightTxt }) {}
    }

    companion object {
        fun newInstance(config: ConfirmDialogConfig) = ConfirmDialogFragment().apply { this.config = config }
    }
}

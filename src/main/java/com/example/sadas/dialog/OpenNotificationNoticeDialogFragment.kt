package com.example.sadas.dialog

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.example.sadas.R

/** Asks to allow notifications, which the sign-in reminder needs; confirm opens the app's settings. */
class OpenNotificationNoticeDialogFragment :
    SimpleDialogFragment(R.string.open_notification_title, R.string.open_notification_content, R.string.go_open_text) {

    override fun onConfirm() = startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + requireContext().packageName))
    )

    companion object {
        fun newInstance() = OpenNotificationNoticeDialogFragment()
    }
}

/*
 * Shows the server's welfare text under a fixed title in the simple dialog layout, with confirm as
 * the only button; it dismisses the dialog.
 */
package com.example.sadas.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.ext.singleClick

/** Welcomes a new user with the welfare [text] from the server. */
class NewUserWelfareDialog(context: Context, private val text: String) : Dialog(context, R.style.TransparentDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_simple)
        findViewById<TextView>(R.id.tvTitle).setText(R.string.new_user_welfare_title)
        findViewById<TextView>(R.id.tvContent).text = text
        // With cancel set to GONE, the confirm button is the only action shown.
        findViewById<View>(R.id.tvCancel).visibility = View.GONE
        findViewById<TextView>(R.id.tvConfirm).apply { setText(R.string.i_know_text) }.singleClick { dismiss() }
    }
}

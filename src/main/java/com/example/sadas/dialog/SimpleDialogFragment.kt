/*
 * A reusable confirm dialog. Subclasses pass string resource ids for the title, the text and the
 * confirm label, and implement onConfirm. The base fragment's hooks supply the dialog_simple
 * layout and a plain BaseViewModel. initView fills the three texts from the ids, and initListener
 * wires cancel to a plain dismiss and confirm to onConfirm followed by dismiss.
 */
package com.example.sadas.dialog

import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick

/** A title, a text and cancel / confirm buttons; confirm runs [onConfirm] and closes. */
abstract class SimpleDialogFragment(private val title: Int, private val content: Int, private val confirm: Int) :
    BaseVmDialogFragment<BaseViewModel>() {

    /**
     * Called on a confirm tap just before dismiss(), so the dialog is still showing while it runs.
     */
    abstract fun onConfirm()

    override fun layoutRes() = R.layout.dialog_simple

    override fun viewModelClass() = BaseViewModel::class.java

    override fun initView() {
        requireView().findViewById<TextView>(R.id.tvTitle).setText(title)
        requireView().findViewById<TextView>(R.id.tvContent).setText(content)
        requireView().findViewById<TextView>(R.id.tvConfirm).setText(confirm)
    }

    override fun initListener() {
        requireView().findViewById<TextView>(R.id.tvCancel).singleClick { dismiss() }
        requireView().findViewById<TextView>(R.id.tvConfirm).singleClick {
            onConfirm()
            dismiss()
        }
    }

    /**
     * Tags the dialog with the concrete subclass's simple name, so each subclass gets its own tag
     * in the manager.
     */
    fun show(manager: FragmentManager) = show(manager, javaClass.simpleName)
}

/*
 * Gives subclasses a title setter and an option builder over one dialog layout. Both look up views
 * through requireView, so subclasses call them from initView, once the view exists. Each option
 * row dismisses the dialog before it runs its action.
 */
package com.example.sadas.dialog

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.dpToPx
import com.example.sadas.view.SadaTextView

/** A dialog with a title and a column of options (built in initView); an option closes it, then runs its action. */
abstract class OptionsDialogFragment : BaseVmDialogFragment<BaseViewModel>() {
    override fun layoutRes() = R.layout.dialog_options

    override fun viewModelClass() = BaseViewModel::class.java

    /**
     * Looked up again on each access; requireView throws before the view is created or after it is
     * destroyed.
     */
    protected val box: LinearLayout get() = requireView().findViewById(R.id.llDialogOptions)

    protected fun title(text: String) {
        // An empty string hides the title.
        requireView().findViewById<TextView>(R.id.tvDialogTitle).apply { this.text = text; isVisible = text.isNotEmpty() }
    }

    protected fun option(text: String, action: () -> Unit) = box.addOption(text) { dismiss(); action() }

    /**
     * The subclass's simple name is the fragment tag.
     */
    fun show(fm: FragmentManager) = show(fm, javaClass.simpleName)
}

/** Adds a tappable row with [text]. */
fun LinearLayout.addOption(text: String, action: () -> Unit): TextView = SadaTextView(context).apply {
    this.text = text
    gravity = Gravity.CENTER
    textSize = 15f
    minHeight = 48f.dpToPx().toInt()
    singleClick { action() }
    addView(this)
}

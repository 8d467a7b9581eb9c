/*
 * The views LoadSir lays over a page for each state: loading, error, empty with its own text, and
 * not logged in. The value each onReloadEvent returns decides whether a tap on that view also
 * reaches the page's reload listener.
 */
package com.example.sadas.loadsir

import android.content.Context
import android.view.View
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.ui.login.QuickLoginActivity
import com.kingja.loadsir.callback.Callback

class LoadingCallback : Callback() {
    override fun onCreateView() = R.layout.layout_page_loading
}

/** The error page: a tap reloads the page. */
class ErrorCallback : Callback() {
    override fun onCreateView() = R.layout.layout_page_error
    /**
     * Returning false leaves the tap unconsumed, so LoadSir passes it on to the reload listener
     * given at registration.
     */
    override fun onReloadEvent(context: Context, view: View) = false
}

class EmptyCallback(private val emptyText: String) : Callback() {
    override fun onCreateView() = R.layout.layout_page_empty
    /**
     * The text is set once when the view is created, from the string passed to the constructor.
     */
    override fun onViewCreate(context: Context, view: View) {
        view.findViewById<TextView>(R.id.tvPageStateText).text = emptyText
    }
}

/** The not-logged-in page: a tap opens the login. */
class NotLoginCallback : Callback() {
    override fun onCreateView() = R.layout.layout_page_not_login
    /**
     * Returns true so the tap is consumed and the page's reload listener is not called. The page
     * stays in this state until something shows another one.
     */
    override fun onReloadEvent(context: Context, view: View): Boolean {
        QuickLoginActivity.startActivity(context)
        return true
    }
}

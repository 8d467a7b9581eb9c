// Stand-in for LoadSir (com.kingja.loadsir), which no registry serves: only what the app calls.
package com.kingja.loadsir.callback

import android.content.Context
import android.view.View

/** One page state (loading, error, empty ...), drawn from the layout [onCreateView] names. */
abstract class Callback {

    abstract fun onCreateView(): Int

    /** Called once the state's view is inflated. */
    open fun onViewCreate(context: Context, view: View) {}

    /** A tap on the state's view: true when handled here, false to ask the page for a reload. */
    open fun onReloadEvent(context: Context, view: View): Boolean = true

    fun interface OnReloadListener {
        fun onReload(v: View)
    }
}

// Stand-in for LoadSir (com.kingja.loadsir), which no registry serves: only what the app calls.
package com.kingja.loadsir.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.solver.widgets.ConstraintWidget
import androidx.constraintlayout.widget.ConstraintLayout
import com.kingja.loadsir.callback.Callback

/**
 * Shows one page state over the target view. Where the target's parent lets children overlap,
 * the state view is a sibling laid out like the target; elsewhere the target is wrapped in a frame.
 */
class LoadService<T>(
    private val target: View,
    private val callbacks: List<Callback>,
    private val onReloadListener: Callback.OnReloadListener
) {
    private val stateHost: ViewGroup
    private var stateView: View? = null

    init {
        val parent = target.parent as ViewGroup
        val overlayParams = when (val lp = target.layoutParams) {
            // The copy would share the target's solver widget, so a GONE overlay would collapse the target: give it its own.
            is ConstraintLayout.LayoutParams -> ConstraintLayout.LayoutParams(lp).also {
                ConstraintLayout.LayoutParams::class.java.getDeclaredField("widget").apply { isAccessible = true }.set(it, ConstraintWidget())
            }
            is RelativeLayout.LayoutParams -> RelativeLayout.LayoutParams(lp)
            is FrameLayout.LayoutParams -> FrameLayout.LayoutParams(lp)
            else -> null
        }
        stateHost = if (overlayParams != null) {
            FrameLayout(target.context).also { parent.addView(it, parent.indexOfChild(target) + 1, overlayParams) }
        } else {
            val index = parent.indexOfChild(target)
            val lp = target.layoutParams
            parent.removeView(target)
            FrameLayout(target.context).also {
                it.addView(target, FrameLayout.LayoutParams(-1, -1))
                parent.addView(it, index, lp)
            }
        }
        if (overlayParams != null) stateHost.visibility = View.GONE
    }

    fun showCallback(callbackClass: Class<out Callback>) {
        val callback = callbacks.firstOrNull { callbackClass.isInstance(it) } ?: return
        stateView?.let { stateHost.removeView(it) }
        val view = LayoutInflater.from(target.context).inflate(callback.onCreateView(), stateHost, false)
        view.isClickable = true
        view.setOnClickListener {
            if (!callback.onReloadEvent(it.context, it)) onReloadListener.onReload(it)
        }
        callback.onViewCreate(target.context, view)
        stateHost.addView(view, FrameLayout.LayoutParams(-1, -1))
        stateHost.visibility = View.VISIBLE
        stateView = view
    }

    fun showSuccess() {
        stateView?.let { stateHost.removeView(it) }
        stateView = null
        if (stateHost.indexOfChild(target) < 0) stateHost.visibility = View.GONE
    }
}

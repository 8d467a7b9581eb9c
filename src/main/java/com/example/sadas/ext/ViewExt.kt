package com.example.sadas.ext

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.store.isUy

private const val SINGLE_CLICK_INTERVAL = 500L

/** A click listener that ignores a second click on the same view within half a second. */
fun View.singleClick(action: (View) -> Unit) {
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        val last = getTag(R.id.single_click_time) as? Long ?: -SINGLE_CLICK_INTERVAL
        if (now - last >= SINGLE_CLICK_INTERVAL) {
            setTag(R.id.single_click_time, now)
            action(it)
        }
    }
}

fun View.hideSoftInput() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

fun View.showSoftInput() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/** A touch outside this focused view hides the keyboard and clears the focus; true when it did. */
fun View.needHideSoftInput(ev: MotionEvent): Boolean {
    if (ev.action != MotionEvent.ACTION_DOWN || !hasFocus()) return false
    val rect = Rect().also { getGlobalVisibleRect(it) }
    if (rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) return false
    hideSoftInput()
    clearFocus()
    return true
}

/** The text size in sp: [uySize] for Uyghur, [zhSize] for Chinese. */
fun TextView.textSize(uySize: Float, zhSize: Float) {
    textSize = if (isUy()) uySize else zhSize
}

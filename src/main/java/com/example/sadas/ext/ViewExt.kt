package com.example.sadas.ext

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.example.sadas.R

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

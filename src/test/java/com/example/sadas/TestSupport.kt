package com.example.sadas

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.server.SadaServer
import org.robolectric.Shadows.shadowOf

/** Starts the back-end replacement (once per JVM). */
fun startServer() = SadaServer.start()

/** Runs the main looper until [condition] holds; network answers arrive in between. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Lays the view tree out on a 360x640 dp screen, so that lists create their rows. */
fun View.layOut(width: Int = 1080, height: Int = 1920) {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The row views that [RecyclerView] shows now. */
val RecyclerView.rows: List<View> get() = (0 until childCount).map { getChildAt(it) }

/** Every view under this one. */
fun View.allViews(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

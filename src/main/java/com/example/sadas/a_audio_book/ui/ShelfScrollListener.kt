package com.example.sadas.a_audio_book.ui

import android.os.Handler
import androidx.recyclerview.widget.RecyclerView

/** Tells the shelf's scroll listener of scrolling at once, and of the stop through [handler] (message 1). */
class ShelfScrollListener(private val handler: Handler, private val fragment: PlayShelfFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            handler.sendEmptyMessage(1)
        } else {
            handler.removeMessages(1)
            fragment.mOnPlayShelfScrollListener?.onScrolling()
        }
    }
}

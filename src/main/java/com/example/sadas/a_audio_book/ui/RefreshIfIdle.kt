/*
 * Invokable that starts sm's auto-refresh and falls back to fragment.refresh() when autoRefresh
 * returns false.
 */
package com.example.sadas.a_audio_book.ui

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.example.sadas.R

internal class RefreshIfIdle(val fragment: PlayShelfFragment) : () -> Unit {
    override fun invoke() {
        if (!fragment.requireView().findViewById<SmartRefreshLayout>(R.id.sm).autoRefresh()) {
            fragment.refresh()
        }
    }
}

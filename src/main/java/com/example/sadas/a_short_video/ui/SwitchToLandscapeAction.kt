/*
 * Click handler that switches the owning play fragment to landscape on every tap.
 */
package com.example.sadas.a_short_video.ui

import android.view.View

internal class SwitchToLandscapeAction(
    private val fragment: ShortVideoPlayFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        fragment.switchToLandscape()
    }
}

/*
 * Unlock callback that switches back to landscape only if the captured flag was true.
 */
package com.example.sadas.a_short_video.ui

internal class RestoreLandscapeAfterUnlockAction(
    private val isLandscape: Boolean,
    private val fragment: ShortVideoPlayFragment
) : () -> Unit {
    override fun invoke() {
        if (isLandscape) {
            fragment.switchToLandscape()
        }
    }
}

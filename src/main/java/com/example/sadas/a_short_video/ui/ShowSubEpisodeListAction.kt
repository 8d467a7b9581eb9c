/*
 * Click handler that builds the sub-episode index dialog for this video, routes its picks to
 * PlayChosenSubEpisodeAction, keeps it on the fragment, shows it and reports a select event.
 */
package com.example.sadas.a_short_video.ui

import android.content.pm.ActivityInfo
import android.view.View
import com.example.sadas.dialog.ShortVideoSubEpisodeIndexListDialogFragment
import com.example.sadas.entity.VideoInfo

internal class ShowSubEpisodeListAction(
    private val videoInfo: VideoInfo,
    private val fragment: ShortVideoPlayFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        // Only an exact SCREEN_ORIENTATION_LANDSCAPE counts as landscape, and a null activity
        // gives false.
        val dialogFragment = ShortVideoSubEpisodeIndexListDialogFragment.newInstance(
            videoId = videoInfo.videoId,
            isLandscape = fragment.activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            subEpisodeVideoId = videoInfo.subEpisodeVideoId
        )
        // The action gets the dialog itself so that a pick can dismiss it.
        dialogFragment.onSubEpisodeIndexClickListener =
            PlayChosenSubEpisodeAction(fragment, videoInfo, dialogFragment)
        fragment.subEpisodeIndexDialogFragment = dialogFragment
        dialogFragment.show(fragment.childFragmentManager)
        fragment.reportEventClickData("select", videoInfo)
    }
}

/*
 * Click handler that opens the detail screen for this video and resumes its sub-episode at the
 * position the fragment's progress seek bar shows.
 */
package com.example.sadas.a_short_video.ui

import android.view.View
import android.widget.SeekBar
import com.example.sadas.R
import com.example.sadas.entity.VideoInfo

internal class OpenDetailAtProgressAction(
    private val fragment: ShortVideoPlayFragment,
    private val videoInfo: VideoInfo
) : (View) -> Unit {
    override fun invoke(it: View) {
        ShortVideoDetailActivity.startActivity(
            context = fragment.context,
            videoId = videoInfo.videoId,
            fromSubEpisodeVideoId = videoInfo.subEpisodeVideoId,
            fromSubEpisodeVideoProgress = fragment.requireView().findViewById<SeekBar>(R.id.sbVideoProgress).progress.toLong(),
            continuePlayFromSubEpisodeVideo = true,
            fromPageId = fragment.PAGE_ID,
            fromVideoId = videoInfo.subEpisodeVideoId
        )
    }
}

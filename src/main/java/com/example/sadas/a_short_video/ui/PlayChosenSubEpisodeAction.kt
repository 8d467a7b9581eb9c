/*
 * Handles a pick in the sub-episode list dialog. On a specific short video it either toasts that
 * the pick is already playing or dismisses the dialog and has the parent list switch to it.
 * Otherwise it dismisses the dialog and opens the detail screen at the chosen episode.
 */
package com.example.sadas.a_short_video.ui

import android.widget.SeekBar
import com.example.sadas.R
import com.example.sadas.dialog.ShortVideoSubEpisodeIndexListDialogFragment
import com.example.sadas.entity.VideoInfo
import com.example.sadas.ext.showToast

internal class PlayChosenSubEpisodeAction(
    private val fragment: ShortVideoPlayFragment,
    private val videoInfo: VideoInfo,
    private val shortVideoSubEpisodeIndexListDialogFragment: ShortVideoSubEpisodeIndexListDialogFragment
) : (VideoInfo) -> Unit {
    override fun invoke(chooseVideoInfo: VideoInfo) {
        // In the detail launch, the current seek bar position carries over only for the episode
        // already playing: picking it at progress 30 resumes at 30, and any other episode starts
        // at 0.
        if (fragment.isSpecificShortVideo()) {
            // Picking the playing episode leaves the dialog open. Any other pick dismisses it
            // first, and the switch does nothing when the parent is not a ShortVideoListFragment.
            if (chooseVideoInfo.subEpisodeVideoId == videoInfo.subEpisodeVideoId) {
                //Toast当前正在播放xx剧的第xx集
                showToast(fragment.context, R.string.current_short_video_playing_text)
            } else {
                //取消dialog
                shortVideoSubEpisodeIndexListDialogFragment.dismiss()
                //切换后续视频
                (fragment.parentFragment as? ShortVideoListFragment)?.switchToTargetVideo(
                    chooseVideoInfo.subEpisodeVideoId
                )
            }
        } else {
            //取消dialog
            shortVideoSubEpisodeIndexListDialogFragment.dismiss()
            //拉起短视频吧
            ShortVideoDetailActivity.startActivity(
                context = fragment.context,
                videoId = chooseVideoInfo.videoId,
                fromSubEpisodeVideoId = chooseVideoInfo.subEpisodeVideoId,
                fromSubEpisodeVideoProgress = if (chooseVideoInfo.subEpisodeVideoId == videoInfo.subEpisodeVideoId)
                    fragment.requireView().findViewById<SeekBar>(R.id.sbVideoProgress).progress.toLong()
                else 0L,
                continuePlayFromSubEpisodeVideo = true,
                fromPageId = fragment.PAGE_ID,
                fromVideoId = videoInfo.subEpisodeVideoId
            )
        }
    }

}

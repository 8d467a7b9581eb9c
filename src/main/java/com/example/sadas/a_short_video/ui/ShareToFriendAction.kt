package com.example.sadas.a_short_video.ui

import com.example.sadas.entity.VideoInfo

/** Share dialog: send the episode to a WeChat chat. */
internal class ShareToFriendAction(
    private val fragment: ShortVideoPlayFragment,
    private val videoInfo: VideoInfo
) : () -> Unit {
    override fun invoke() = fragment.startShare(true, videoInfo)
}

/** Share dialog: post the episode to WeChat moments. */
internal class ShareToFriendCircleAction(
    private val fragment: ShortVideoPlayFragment,
    private val videoInfo: VideoInfo
) : () -> Unit {
    override fun invoke() = fragment.startShare(false, videoInfo)
}

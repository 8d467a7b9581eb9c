/*
 * Shows one drama's episodes in a vertical ViewPager2, one ShortVideoPlayFragment per VideoInfo,
 * fed by ShortVideoPlayViewModel.videoList. initData loads the list only when the view model holds
 * none. The observer then finds the start episode named in the arguments, stamps the resume
 * progress on it, swaps in the list and jumps to it without animation. switchToTargetVideo is
 * called from the sub-episode dialog's handler when a play page sits in this list.
 */
package com.example.sadas.a_short_video.ui

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.example.sadas.R
import com.example.sadas.a_short_video.view.ShortVideoPlayerView
import com.example.sadas.a_short_video.viewmodel.ShortVideoPlayViewModel
import com.example.sadas.a_ttadv.request.loadRewardAd
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.dialog.UnlockShortVideoDialogFragment
import com.example.sadas.entity.VideoInfo
import com.example.sadas.ext.showToast
import com.example.sadas.vip.VipActivity
import kotlinx.android.synthetic.main.fragment_short_video_list.*

/** The episodes of one drama, one [ShortVideoPlayFragment] per page of a vertical pager. */
class ShortVideoListFragment : BaseVmFragment<ShortVideoPlayViewModel>() {

    // Argument keys; only newInstance writes them, and initObserver, createFragment and initData
    // read them.
    companion object {
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_EVENT_ID_KEY = "from_event_id_key"
        private const val FROM_VIDEO_ID_KEY = "from_video_id_key"
        private const val VIDEO_ID_KEY = "video_id_key"
        private const val FROM_SUB_EPISODE_VIDEO_ID_KEY = "from_sub_episode_video_id_key"
        private const val FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY = "from_sub_episode_video_progress_key"
        private const val CONTINUE_PLAY_KEY = "continue_play_from_sub_episode_video_key"

        /** Starts at [fromSubEpisodeVideoId] (else episode 1), at its progress when [continuePlayFromSubEpisodeVideo]. */
        fun newInstance(
            fromPageId: String?, fromEventId: String?, fromVideoId: String?, videoId: String?,
            fromSubEpisodeVideoId: String?, fromSubEpisodeVideoProgress: Long, continuePlayFromSubEpisodeVideo: Boolean
        ): Fragment = ShortVideoListFragment().apply {
            // Null ids are stored as null, and getString later returns null for them.
            arguments = bundleOf(
                FROM_PAGE_ID_KEY to fromPageId,
                FROM_EVENT_ID_KEY to fromEventId,
                FROM_VIDEO_ID_KEY to fromVideoId,
                VIDEO_ID_KEY to videoId,
                FROM_SUB_EPISODE_VIDEO_ID_KEY to fromSubEpisodeVideoId,
                FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY to fromSubEpisodeVideoProgress,
                CONTINUE_PLAY_KEY to continuePlayFromSubEpisodeVideo
            )
        }
    }

    // What the adapter counts and indexes. It is only ever replaced as a whole, and createFragment
    // reads the current one.
    private var videoList = emptyList<VideoInfo>()

    override fun layoutRes() = R.layout.fragment_short_video_list
    override fun viewModelClass() = ShortVideoPlayViewModel::class.java

    override fun initView() {
        // A recreated page keeps the episodes of its view model, so the pager restores its pages.
        videoList = mViewModel.videoList.value.orEmpty()
        // The pager's item count follows videoList, so it stays 0 until a list arrives or the view
        // model already held one.
        vpShortVideo.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = videoList.size
            // requireArguments throws if the fragment was not built by newInstance.
            override fun createFragment(position: Int) = requireArguments().let {
                ShortVideoPlayFragment.newInstance(
                    videoList[position], it.getString(FROM_PAGE_ID_KEY), it.getString(FROM_EVENT_ID_KEY), it.getString(FROM_VIDEO_ID_KEY)
                )
            }
        }
    }

    override fun initObserver() {
        mViewModel.videoList.observe(viewLifecycleOwner) { list ->
            if (list === videoList) return@observe
            val args = requireArguments()
            // A missing or unknown id gives -1, raised to 0. With episodes [a, b, c], "b" starts
            // at 1, while "x" or null starts at 0.
            val start = list.indexOfFirst { it.subEpisodeVideoId == args.getString(FROM_SUB_EPISODE_VIDEO_ID_KEY) }.coerceAtLeast(0)
            // The progress is written onto the episode object itself, which its play page then
            // gets; getOrNull skips an empty list.
            if (args.getBoolean(CONTINUE_PLAY_KEY)) list.getOrNull(start)?.currentPlayProgress = args.getLong(FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY)
            videoList = list
            // The adapter learns the new count before setCurrentItem, so the start index is inside
            // it.
            vpShortVideo.adapter?.notifyDataSetChanged()
            vpShortVideo.setCurrentItem(start, false)
        }
    }

    // Loading and error states are drawn over the pager.
    override fun providePageStateContainer() = vpShortVideo

    // Retry goes through initData, which loads again because a failed load never set videoList.
    override fun pageStateErrorRetryAction() = initData()

    override fun initData() {
        if (mViewModel.videoList.value == null) mViewModel.loadVideoList(requireArguments().getString(VIDEO_ID_KEY).orEmpty())
    }

    fun switchToNextVideo() {
        // On the last episode nothing happens.
        if (vpShortVideo.currentItem < videoList.lastIndex) vpShortVideo.setCurrentItem(vpShortVideo.currentItem + 1, false)
    }

    fun switchToTargetVideo(subEpisodeVideoId: String) {
        // An id that is not in this drama gives -1 and is ignored.
        val index = videoList.indexOfFirst { it.subEpisodeVideoId == subEpisodeVideoId }
        if (index >= 0) vpShortVideo.setCurrentItem(index, false)
    }

    /** Offers the ways to unlock [videoInfo]; [onFinish] runs when the dialog closes. */
    fun showUnlockVideoDialog(videoInfo: VideoInfo, player: ShortVideoPlayerView, onFinish: () -> Unit) {
        // Playback is paused before the dialog opens, so it does not go on behind it.
        player.pause()
        val dialog = UnlockShortVideoDialogFragment.newInstance(videoInfo.index)
        dialog.onClickAdv = {
            loadRewardAd(requireActivity(), 2, videoInfo.videoId, videoInfo.subEpisodeVideoId, {
                if (!it) showToast(context, R.string.adv_load_error_text)
            }) {
                if (!it) showToast(context, R.string.not_get_award_text)
            }
        }
        dialog.onClickVip = {
            VipActivity.startActivity(context, -1, ShortVideoDetailActivity.PAGE_ID, null, null, "self", "0", "1")
        }
        // Passed through unchanged, e.g. to restore landscape once the dialog closes.
        dialog.onFinish = onFinish
        // The child manager ties the dialog to this fragment.
        dialog.show(childFragmentManager)
    }
}

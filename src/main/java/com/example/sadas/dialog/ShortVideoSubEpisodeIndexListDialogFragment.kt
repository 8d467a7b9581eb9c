/*
 * Lists the episodes of one drama. The arguments carry the drama id, the orientation and the
 * playing episode's id. initView asks the view model to load the list, then rebinds the title and
 * the grid on each emission. A cell is selected when it is the playing episode and activated when
 * it is charged and not bought, and a tap hands its VideoInfo to the listener.
 */
package com.example.sadas.dialog

import android.view.Gravity
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.a_short_video.viewmodel.ShortVideoPlayViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.entity.VideoInfo
import com.example.sadas.ext.isCharge
import kotlinx.android.synthetic.main.dialog_short_video_sub_episode_index_list.*

/** The episodes of a drama as a grid of numbers; the playing one is marked, locked ones too. */
class ShortVideoSubEpisodeIndexListDialogFragment : BaseVmDialogFragment<ShortVideoPlayViewModel>() {

    // Set by the caller; while it is null, taps do nothing.
    var onSubEpisodeIndexClickListener: ((VideoInfo) -> Unit)? = null

    companion object {
        private const val VIDEO_ID_KEY = "video_id_key"
        private const val IS_LANDSCAPE_KEY = "is_landscape_key"
        private const val SUB_EPISODE_VIDEO_ID_KEY = "sub_episode_video_id_key"

        fun newInstance(videoId: String, isLandscape: Boolean, subEpisodeVideoId: String) =
            ShortVideoSubEpisodeIndexListDialogFragment().apply {
                arguments = bundleOf(
                    VIDEO_ID_KEY to videoId,
                    IS_LANDSCAPE_KEY to isLandscape,
                    SUB_EPISODE_VIDEO_ID_KEY to subEpisodeVideoId
                )
            }
    }

    override fun layoutRes() = R.layout.dialog_short_video_sub_episode_index_list
    override fun viewModelClass() = ShortVideoPlayViewModel::class.java

    private val adapter = object : BaseQuickAdapter<VideoInfo, BaseViewHolder>(R.layout.item_short_video_sub_episode_index) {
        override fun convert(holder: BaseViewHolder, item: VideoInfo) {
            holder.setText(R.id.tvEpisodeIndex, item.index.toString())
            // Compared with the id from the arguments on each bind; a missing argument gives null.
            holder.itemView.isSelected = item.subEpisodeVideoId == arguments?.getString(SUB_EPISODE_VIDEO_ID_KEY)
            // Activated marks a locked episode: its view mode is charged and it is not bought.
            holder.itemView.isActivated = item.viewMode.isCharge && !item.isBuy
        }
    }

    override fun initView() {
        rvEpisodeList.adapter = adapter
        // position indexes adapter.data, which setList replaces with the latest list.
        adapter.setOnItemClickListener { _, _, position -> onSubEpisodeIndexClickListener?.invoke(adapter.data[position]) }
        mViewModel.videoList.observe(viewLifecycleOwner) {
            // Uses the first video's name, or an empty string for an empty list, and the list
            // size, for example 30 for thirty videos.
            tvEpisodeTitle.text = getString(R.string.short_video_episode_count_text, it.firstOrNull()?.name.orEmpty(), it.size)
            adapter.setList(it)
        }
        // The load starts after the observer is in place; a missing id is sent as an empty string.
        mViewModel.loadVideoList(requireArguments().getString(VIDEO_ID_KEY).orEmpty())
    }

    override fun onStart() {
        super.onStart()
        // Portrait: a sheet at the bottom; landscape: a panel at the end.
        val landscape = requireArguments().getBoolean(IS_LANDSCAPE_KEY)
        dialog?.window?.apply {
            setGravity(if (landscape) Gravity.END else Gravity.BOTTOM)
            // In landscape the width is half the screen, for example 1200 px on a screen 2400 px
            // wide; in portrait it is full width with wrapped height.
            setLayout(if (landscape) resources.displayMetrics.widthPixels / 2 else ViewGroup.LayoutParams.MATCH_PARENT,
                if (landscape) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun show(manager: FragmentManager) = show(manager, "ShortVideoSubEpisodeIndexList")
}

/*
 * Shows an album's comments in a RecyclerView fed by AlbumViewModel.commentList. initData requests
 * them, and the observer fills the adapter, toggles the empty text and asks PlayActivity to resize
 * the pager. A LiveEventBus message naming this album reloads the list. getContentHeight measures
 * the whole view at screen width with unbounded height, so that the host can size the pager to the
 * list.
 */
package com.example.sadas.a_audio_book.ui

import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.a_audio_book.viewmodel.AlbumViewModel
import com.example.sadas.api.domain.AudioCommentData
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.ext.screenHeight
import com.example.sadas.ext.screenWidth
import com.jeremyliao.liveeventbus.LiveEventBus

/** The play page's comment tab: the album's comments, newest first; reloads when one is published. */
class PlayCommentFragment : BaseVmFragment<AlbumViewModel>() {
    /**
     * Makes firstUpdateCommentSuccess run only once per fragment instance, on the first list.
     */
    private var firstLoaded = false
    private val mediaId get() = requireArguments().getString(MEDIA_ID).orEmpty()
    private val adapter = object : SimpleBaseQuickAdapter<AudioCommentData, BaseViewHolder>(R.layout.item_audio_comment) {
        override fun convert(holder: BaseViewHolder, item: AudioCommentData) {
            holder.setText(R.id.tvCommentName, item.nickname).setText(R.id.tvCommentContent, item.content).setText(R.id.tvCommentTime, item.createTime)
        }
    }

    override fun layoutRes() = R.layout.fragment_play_comment

    override fun viewModelClass() = AlbumViewModel::class.java

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvComment).adapter = adapter
    }

    override fun initObserver() {
        mViewModel.commentList.observe(viewLifecycleOwner) {
            adapter.setList(it)
            // The empty text shows only when the list has no comments.
            requireView().findViewById<View>(R.id.tvCommentEmpty).isVisible = it.isEmpty()
            if (!firstLoaded) {
                firstLoaded = true
                (activity as PlayActivity).firstUpdateCommentSuccess()
            }
            // The pager takes this page's new height.
            requireView().post { (activity as? PlayActivity)?.updateMediaContentHeight() }
        }
        // Messages for other albums are ignored.
        LiveEventBus.get("audio_comment_published", String::class.java).observe(viewLifecycleOwner) {
            if (it == mediaId) mViewModel.loadComments(it)
        }
    }

    override fun initData() {
        mViewModel.loadComments(mediaId)
    }

    /** The height that shows every comment, at least the screen below [offset]. */
    fun getContentHeight(offset: Int): Int {
        val app = SadaApplication.application
        // Before the view exists, the screen space below offset is returned.
        val root = view ?: return app.screenHeight - offset
        // UNSPECIFIED height lets the view grow to its full content. For example, with a screen
        // height of 2000 and an offset of 600, content of 900 gives 1400, and content of 2500
        // gives 2500.
        root.measure(View.MeasureSpec.makeMeasureSpec(app.screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        return maxOf(app.screenHeight - offset, root.measuredHeight)
    }

    companion object {
        private const val MEDIA_ID = "media_id"

        fun newInstance(mediaId: String) = PlayCommentFragment().apply { arguments = bundleOf(MEDIA_ID to mediaId) }
    }
}

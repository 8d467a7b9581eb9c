/*
 * Lists an album's episodes in an options dialog fed by AlbumViewModel. initView first observes
 * albumDetail, then starts loadAlbum with the media id from the arguments, so the rows appear once
 * the request answers. A row tap dismisses the dialog and passes the episode's id, index and
 * locked flag to the listener set through setOnSubEpisodeClickListener. The row of the episode
 * that PlayManager currently holds is coloured. Build the dialog with newInstance so that the
 * media id argument exists.
 */
package com.example.sadas.a_audio_book.dialog

import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.a_audio_book.play.PlayManager
import com.example.sadas.a_audio_book.viewmodel.AlbumViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.dialog.addOption
import com.example.sadas.ext.getColorCompat

/** The album's episodes (the playing one marked); a tap gives (episode id, index, locked) to the listener. */
class AudioBookChapterListDialog : BaseVmDialogFragment<AlbumViewModel>() {
    /**
     * The default does nothing, so a tap with no listener set only dismisses the dialog.
     */
    private var onClick: (String, Int, Boolean) -> Unit = { _, _, _ -> }

    override fun layoutRes() = R.layout.dialog_options

    override fun viewModelClass() = AlbumViewModel::class.java

    fun setOnSubEpisodeClickListener(l: (String, Int, Boolean) -> Unit) {
        onClick = l
    }

    override fun initView() {
        requireView().findViewById<TextView>(R.id.tvDialogTitle).setText(R.string.chapter_list_text)
        mViewModel.albumDetail.observe(viewLifecycleOwner) { album ->
            val box = requireView().findViewById<LinearLayout>(R.id.llDialogOptions)
            album.episodes.forEach { episode ->
                val text = getString(if (episode.locked) R.string.chapter_locked_text else R.string.chapter_text, episode.index, episode.name)
                val row = box.addOption(text) {
                    dismiss()
                    onClick(episode.id, episode.index, episode.locked)
                }
                // The playing episode is read once, when the rows are built.
                if (episode.id == PlayManager.getCurrentPlayMediaSubEpisodeInfo().value?.id) row.setTextColor(context.getColorCompat(R.color.bg_color_seven))
            }
        }
        // requireArguments throws if the dialog was not built by newInstance; a missing id becomes
        // an empty string.
        mViewModel.loadAlbum(requireArguments().getString(MEDIA_ID).orEmpty())
    }

    fun show(fm: FragmentManager) = show(fm, "AudioBookChapterListDialog")

    companion object {
        private const val MEDIA_ID = "media_id"

        fun newInstance(mediaId: String) = AudioBookChapterListDialog().apply { arguments = bundleOf(MEDIA_ID to mediaId) }
    }
}

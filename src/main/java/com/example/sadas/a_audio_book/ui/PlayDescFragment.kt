/*
 * Fills the intro tab from AlbumViewModel.albumDetail after initData requests the album. It sets
 * the description text, shows the series title only when the series list is not empty, and adds
 * one row per series album. A row tap posts that album's id on the select_audio_book_series
 * LiveEventBus channel.
 */
package com.example.sadas.a_audio_book.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.example.sadas.R
import com.example.sadas.a_audio_book.viewmodel.AlbumViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.dialog.addOption
import com.jeremyliao.liveeventbus.LiveEventBus

/** The play page's intro tab: the album's description and the other albums of its series (a tap switches to one). */
class PlayDescFragment : BaseVmFragment<AlbumViewModel>() {
    override fun layoutRes() = R.layout.fragment_play_desc

    override fun viewModelClass() = AlbumViewModel::class.java

    override fun initObserver() {
        mViewModel.albumDetail.observe(viewLifecycleOwner) { album ->
            requireView().findViewById<TextView>(R.id.tvAlbumDesc).text = album.description
            requireView().findViewById<View>(R.id.tvSeriesTitle).isVisible = album.series.isNotEmpty()
            // Rows are appended to llAlbumDesc each time albumDetail emits.
            album.series.forEach { media ->
                requireView().findViewById<LinearLayout>(R.id.llAlbumDesc).addOption(media.name) {
                    LiveEventBus.get("select_audio_book_series", String::class.java).post(media.id)
                }
            }
        }
    }

    override fun initData() {
        mViewModel.loadAlbum(requireArguments().getString(MEDIA_ID).orEmpty())
    }

    companion object {
        private const val MEDIA_ID = "media_id"

        fun newInstance(mediaId: String) = PlayDescFragment().apply { arguments = bundleOf(MEDIA_ID to mediaId) }
    }
}

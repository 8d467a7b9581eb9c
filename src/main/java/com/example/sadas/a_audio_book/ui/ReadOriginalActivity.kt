/*
 * Shows an album's name and text. initData loads the album for the id passed by startActivity, and
 * the observer writes the name and content into the views. svContent is the page-state container,
 * and the error retry runs initData again.
 */
package com.example.sadas.a_audio_book.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.a_audio_book.viewmodel.AlbumViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.singleClick

/** The album's text. */
class ReadOriginalActivity : BaseVmActivity<AlbumViewModel>() {
    override fun layoutRes() = R.layout.activity_read_original

    override fun viewModelClass() = AlbumViewModel::class.java

    override fun initListener() {
        findViewById<View>(R.id.ivBack).singleClick { finish() }
    }

    override fun initObserver() {
        mViewModel.albumDetail.observe(this) {
            findViewById<TextView>(R.id.tvTitle).text = it.name
            findViewById<TextView>(R.id.tvContent).text = it.content
        }
    }

    override fun providePageStateContainer(): View = findViewById(R.id.svContent)

    override fun pageStateErrorRetryAction() = initData()

    override fun initData() {
        // A missing extra loads an empty id.
        mViewModel.loadAlbum(intent.getStringExtra(MEDIA_ID_KEY).orEmpty())
    }

    companion object {
        private const val MEDIA_ID_KEY = "media_id_key"

        fun startActivity(context: Context, mediaId: String) {
            // Puts the album id under MEDIA_ID_KEY, which initData reads.
            context.startActivity(Intent(context, ReadOriginalActivity::class.java).putExtra(MEDIA_ID_KEY, mediaId))
        }
    }
}

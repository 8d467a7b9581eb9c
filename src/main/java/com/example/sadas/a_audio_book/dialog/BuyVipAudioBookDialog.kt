/*
 * Offers VIP for a VIP-only episode: the open option starts VipActivity with the page, event,
 * album and episode ids kept in the fields, and the cancel option has an empty action. newInstance
 * sets the page, event and episode ids. show sets the album and episode ids before adding the
 * dialog to the top activity's fragment manager.
 */
package com.example.sadas.a_audio_book.dialog

import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.dialog.OptionsDialogFragment
import com.example.sadas.vip.VipActivity

/** A VIP-only episode: offers VIP. */
class BuyVipAudioBookDialog : OptionsDialogFragment() {
    private var pageId = ""
    private var fromEventId: String? = null
    private var mediaId = ""
    private var subEpisodeId = ""

    override fun initView() {
        title(getString(R.string.vip_only_episode_text))
        option(getString(R.string.open_vip_text)) {
            VipActivity.startActivity(context, -1, pageId, fromEventId, mediaId, "album", subEpisodeId, "1")
        }
        option(getString(R.string.cancel_text)) {}
    }

    /** Shows itself over the top activity, for episode [subEpisodeId] of album [mediaId]. */
    fun show(mediaId: String, subEpisodeId: String, targetName: String, type: String, videoIndex: String) {
        this.mediaId = mediaId
        this.subEpisodeId = subEpisodeId
        // Nothing is shown when no unfinished FragmentActivity is open.
        SadaActivityManager.topActivity?.let { show(it.supportFragmentManager) }
    }

    companion object {
        fun newInstance(pageId: String, fromEventId: String?, subEpisodeId: String) = BuyVipAudioBookDialog().apply {
            this.pageId = pageId
            this.fromEventId = fromEventId
            this.subEpisodeId = subEpisodeId
        }
    }
}

/*
 * Binds a single activity banner image from the item's new-user welfare data and forwards taps,
 * with the whole item, to the supplied listener.
 */
package com.example.sadas.brvah.provider

import android.widget.ImageView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.loadImage

/**
 * 新用户
 */
class MediaNewUserProvider(private val mMediaNewUserClickListener: ((MediaNewUserType) -> Unit),
                           override val itemViewType: Int = 16,
                           override val layoutId: Int = R.layout.template_media_activity) :
    BaseItemProvider<MediaNewUserType>() {

    override fun convert(helper: BaseViewHolder, item: MediaNewUserType) {
        // A null data object or URL falls back to an empty string rather than skipping the load
        // call.
        helper.itemView.findViewById<ImageView>(R.id.iv_media_activity)
            .loadImage(item.mNewUserWelfareApiData?.url ?: "", options = ImageOptions())

        helper.itemView.singleClick {
            mMediaNewUserClickListener.invoke(item)
        }
    }
}

/*
 * Binds one list item that holds a nested RecyclerView of media-type entries and passes taps back
 * to the caller. Each time the item is bound, a new BaseQuickAdapter is built over a copy of the
 * item's typeList. The adapter's own convert fills in the text and icon for each entry: three
 * fixed ids use bundled strings and drawables, and every other entry uses its name and a remote
 * image. A tap sends the entry and a TemplateReportData to mediaTypeClickListener. That report
 * carries pageId and the entry's index in typeList.
 */
package com.example.sadas.brvah.provider

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.store.isUy
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

/**
 * 媒体类型布局提供者
 */
class MediaTypeProvider(
    private val pageId: String,
    private val mediaTypeClickListener: (MediaTypeInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 2,
    override val layoutId: Int = R.layout.template_media_type
) : BaseItemProvider<TemplateMediaType>() {
    /**
     * A new inner adapter replaces the old one on every bind. Its data is a mutable copy of
     * typeList, so later changes to templateItem.typeList do not reach an adapter that is already
     * attached.
     */
    override fun convert(helper: BaseViewHolder, templateItem: TemplateMediaType) {
        // This is kept so the click handler can report the entry's position. indexOf returns the
        // first equal element, so duplicate entries all report the index of the first one.
        val typeList = templateItem.typeList
        // 媒体类型布局
        helper.itemView.findViewById<RecyclerView>(R.id.rvMediaTypeList).adapter = object :
            BaseQuickAdapter<MediaTypeInfo, BaseViewHolder>(
                R.layout.item_media_type,
                templateItem.typeList.toMutableList()
            ) {
            // This runs once for each visible entry of the nested list. It sets the text and the
            // image on every bind, so a recycled holder never keeps the previous entry's content.
            override fun convert(holder: BaseViewHolder, item: MediaTypeInfo) {
                // The id is matched as an exact string. Only these three literals get the bundled
                // text and drawable, and any other id, unknown ones included, takes the remote
                // path.
                when (item.id) {
                    "-10022" -> {
                        holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTypeText).text =
                            context.getStringCompat(R.string.top_rank_list_text)
                        holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeImage)
                            .setImageResource(
                                R.drawable.ic_rank
                            )
                    }

                    "-10021" -> {
                        holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTypeText).text =
                            context.getStringCompat(R.string.discover_text)
                        holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeImage)
                            .setImageResource(
                                R.drawable.ic_found
                            )
                    }

                    "-10023" -> {
                        holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTypeText).text =
                            context.getStringCompat(R.string.short_video_text)
                        holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeImage)
                            .setImageResource(
                                R.drawable.ic_short_video_type
                            )
                    }

                    else -> {
                        // The isUy() flag decides which field is shown: name when it is true, and
                        // nameCn otherwise.
                        holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTypeText).text =
                            if (isUy()) item.name else item.nameCn
                        // The oval placeholder drawable is shown until the remote imageUrl
                        // finishes loading.
                        holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeImage).loadImage(
                            item.imageUrl,
                            ImageOptions().apply {
                                this.placeholder = R.drawable.shape_oval_bg_color_seventeen
                            }
                        )
                    }
                }
                // The listener is set again on each bind, so the lambda always captures the
                // current item. The fourth report field is the zero-based index: for example, the
                // third entry in typeList reports "2".
                holder.itemView.singleClick {
                    // 点击事件
                    mediaTypeClickListener(
                        item,
                        TemplateReportData(
                            pageId,
                            "推荐页金刚区",
                            "13",
                            typeList.indexOf(item).toString(),
                            "0",
                            "0"
                        )
                    )
                }
            }
        }
    }
}

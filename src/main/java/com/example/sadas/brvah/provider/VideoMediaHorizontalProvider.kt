/*
 * Binds one full-width short-drama row: extra spacer views on the first and last rows, a cover
 * image with corners set by radius, a VIP flag, an update-count or finished label, the name and
 * the description. A click hands the media and report data to videoMediaClick.
 */
package com.example.sadas.brvah.provider

import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.VideoMediaInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.ext.vipFlag
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

/**
 * 短剧横向全宽
 */
class VideoMediaHorizontalProvider(
    val pageId: String,
    val radius: Float,
    val videoMediaClick: (VideoMediaInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 13,
    override val layoutId: Int = R.layout.template_video_media_horizontal,
) : BaseItemProvider<TemplateVideoMediaHorizontal>() {
    /**
     * Called for each bind; every view is set from templateItem, so recycled rows do not keep old
     * values.
     */
    override fun convert(
        helper: BaseViewHolder,
        templateItem: TemplateVideoMediaHorizontal,
    ) {
        // v_empty and v_empty2 show only on the row at adapter position 0.
        helper.itemView.findViewById<View>(R.id.v_empty).visibility =
            if (helper.layoutPosition == 0) View.VISIBLE else View.GONE
        helper.itemView.findViewById<View>(R.id.v_empty2).visibility =
            if (helper.layoutPosition == 0) View.VISIBLE else View.GONE
        // v_empty3 shows only on the last row, for example layoutPosition 4 of 5 items gives 5 ==
        // 5; with no adapter the comparison with null is false and the spacer is hidden.
        helper.itemView.findViewById<View>(R.id.v_empty3).visibility =
            if (helper.layoutPosition + 1 == getAdapter()?.data?.size) View.VISIBLE else View.GONE
        // radius is in dp and is converted to whole pixels for the corner rounding.
        helper.itemView.findViewById<ImageView>(R.id.ivVideoMediaHorizontalImage).loadImage(
            templateItem.videoMedia.imageUrl,
            ImageOptions().apply { cornersRadius = radius.dpToPx().toInt() },
        )
        helper.itemView.findViewById<ImageView>(R.id.ivVipFlag)
            .vipFlag(templateItem.videoMedia.subscriptType, 0, radius = 3.4F.dpToPx())
        // Finished media show a fixed string; otherwise updateCount is put into the update-count
        // format string.
        helper.itemView.findViewById<SadaTextView>(R.id.tvVideoMediaHorizontalUpdateCount).text =
            if (templateItem.videoMedia.finished) context.getStringCompat(R.string.media_finished_text) else String.format(
                context.getStringCompat(
                    R.string.media_update_count_text
                ),
                templateItem.videoMedia.updateCount
            )
        helper.itemView.findViewById<SadaTextView>(R.id.tvVideoMediaHorizontalName).text =
            templateItem.videoMedia.name
        helper.itemView.findViewById<SadaTextView>(R.id.tvVideoMediaStaggeredDesc).text =
            templateItem.videoMedia.description
        // The report uses templateItem.position and not the adapter position, along with the fixed
        // values "12" and "drama".
        helper.itemView.singleClick {
            videoMediaClick.invoke(
                templateItem.videoMedia,
                TemplateReportData(
                    pageId, "短剧横向全宽", "12", templateItem.position.toString(),
                    "drama", templateItem.videoMedia.dramaNameCn
                )
            )
        }
    }
}

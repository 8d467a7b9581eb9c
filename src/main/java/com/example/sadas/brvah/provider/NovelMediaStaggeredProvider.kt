/*
 * Binds one novel card in a staggered list: a cover with rounded top corners, background shapes
 * picked from radius, an optional VIP badge, a watch-progress strip, an update or finished label,
 * and a name. All of the content is read from templateItem.novelMedia. The radius given to the
 * constructor controls both the corner rounding and which set of drawables is used. A tap sends
 * novelMedia and a TemplateReportData to novelMediaClick. That report holds pageId,
 * templateItem.position and novelNameCn.
 */
package com.example.sadas.brvah.provider

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.NovelMediaInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.ext.vipFlag
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.store.recommendIconIsShow
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

/**
 * Staggered novel media布局提供者
 */
class NovelMediaStaggeredProvider(
    val novelMediaClick: (NovelMediaInfo, TemplateReportData) -> Unit,
    val pageId: String,
    override val itemViewType: Int = 9,
    val radius: Float,
    val isRecommendPage: Boolean = false,
    override val layoutId: Int = R.layout.template_novel_media_staggered
) : BaseItemProvider<TemplateNovelMediaStaggered>() {
    /**
     * Each view is set in every branch on each bind, either shown or hidden, so a recycled holder
     * cannot keep the previous card's badge or progress state.
     */
    override fun convert(helper: BaseViewHolder, templateItem: TemplateNovelMediaStaggered) {
        // Only the two top corners are rounded. radius is in dp and is converted to pixels before
        // being passed in.
        helper.itemView.findViewById<ImageView>(R.id.ivNovelMediaStaggeredImage).loadImage(
            templateItem.novelMedia.imageUrl,
            ImageOptions().apply {
                this.topLeftRadius = radius.dpToPx()
                this.topRightRadius = radius.dpToPx()
            }
        )
        // radius is compared exactly against 12F and 14F. Any other value, for example 10F or 16F,
        // falls to the 20 drawables, so the background corners can differ from the image rounding.
        if (radius == 12F) {
            helper.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                .setBackgroundResource(R.drawable.shape_solid_bg_color_three_12)
            helper.itemView.findViewById<ImageView>(R.id.ivNovelMediaStaggeredImage)
                .setBackgroundResource(R.drawable.shape_solid_bg_color_seventeen_top_left_right_12)
        } else if (radius == 14F) {
            helper.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                .setBackgroundResource(R.drawable.shape_solid_bg_color_three_14)
            helper.itemView.findViewById<ImageView>(R.id.ivNovelMediaStaggeredImage)
                .setBackgroundResource(R.drawable.shape_solid_bg_color_seventeen_top_left_right_14)
        } else {
            helper.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                .setBackgroundResource(R.drawable.shape_solid_bg_color_three_20)
            helper.itemView.findViewById<ImageView>(R.id.ivNovelMediaStaggeredImage)
                .setBackgroundResource(R.drawable.shape_solid_bg_color_seventeen_top_left_right_20)
        }
        // The badge is hidden only on the recommend page while recommendIconIsShow is false. On
        // every other page it is always shown.
        if (isRecommendPage && !recommendIconIsShow) {
            helper.itemView.findViewById<ImageView>(R.id.ivVipFlag).visibility =
                View.GONE
        } else {
            helper.itemView.findViewById<ImageView>(R.id.ivVipFlag).visibility =
                View.VISIBLE
            // The badge is drawn from subscriptType, with the same radius as the card.
            helper.itemView.findViewById<ImageView>(R.id.ivVipFlag)
                .vipFlag(templateItem.novelMedia.subscriptType, 3, radius = radius)
        }
        // 播放记录容器
        helper.itemView.findViewById<LinearLayout>(R.id.llPlayRecordContainer).visibility =
            if (templateItem.novelMedia.playRecordIndex != null && templateItem.novelMedia.playRecordPercent.isNullOrEmpty().not()) {
                // The strip is shown only when playRecordIndex is non-null and playRecordPercent
                // is non-empty. For example, index 5 with percent "" hides it. The block below
                // reads this visibility back to decide whether to fill in the texts.
                View.VISIBLE
            } else {
                // When the strip is hidden, its texts are not updated, so they keep the last
                // values but stay out of sight.
                View.GONE
            }
        // 当有播放记录时，设置数据并展示
        if (helper.itemView.findViewById<LinearLayout>(R.id.llPlayRecordContainer).visibility == View.VISIBLE) {
            // 观看到第几集
            helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordIndexText).text =
                String.format(
                    context.getStringCompat(R.string.sub_episode_index_text),
                    templateItem.novelMedia.playRecordIndex
                )
            // 观看进度
            helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordPercentText).text =
                templateItem.novelMedia.playRecordPercent
            // The percent text copies its typeface from the episode-index text, so both labels in
            // the strip look the same.
            helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordPercentText).typeface =
                helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordIndexText).typeface
        }
        // 更新集数
        helper.itemView.findViewById<SadaTextView>(R.id.tvNovelMediaStaggeredUpdateCount).text =
            if (templateItem.novelMedia.finished) {
                // finished takes priority: a finished novel shows this label whatever its
                // updateCount is.
                context.getStringCompat(R.string.media_finished_text)
            } else {
                // updateCount is inserted into the format pattern from the string resource.
                String.format(
                    context.getStringCompat(R.string.media_update_count_text),
                    templateItem.novelMedia.updateCount
                )
            }
        // 小说名称
        helper.itemView.findViewById<SadaTextView>(R.id.tvNovelMediaStaggeredName).text =
            templateItem.novelMedia.name
        // The report uses templateItem.position rather than the holder's adapter position. Its
        // last field is novelNameCn, whichever name is displayed.
        helper.itemView.singleClick {
            // 点击小说
            novelMediaClick(
                templateItem.novelMedia,
                TemplateReportData(
                    pageId,
                    "小说瀑布流",
                    "2",
                    templateItem.position.toString(),
                    "novel",
                    templateItem.novelMedia.novelNameCn
                )
            )
        }
    }
}

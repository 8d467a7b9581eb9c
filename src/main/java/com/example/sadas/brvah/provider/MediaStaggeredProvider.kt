/*
 * Binds one staggered-grid media card per TemplateMediaStaggered item, filling cover, corner
 * backgrounds, VIP badge, play-record row, update label, name and description from the item's
 * media. The constructor options steer the binding: radius picks the image rounding and a matching
 * pair of background drawables, isRecommendPage and isHaveFun decide the badge, and pageId goes
 * into the report data. A click hands the media and a TemplateReportData built from the item's
 * position to the owner's mediaClick callback. Each view is set on both branches of its condition,
 * so a recycled holder keeps nothing from its previous item.
 */
package com.example.sadas.brvah.provider

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaInfo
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
 * radius is in dp and is read on every bind, so all cards bound by one provider instance share the
 * same corner style.
 */
class MediaStaggeredProvider(
    val mediaClick: (MediaInfo, TemplateReportData) -> Unit,
    val pageId: String,
    override val itemViewType: Int = 0,
    val radius: Float,
    val isRecommendPage: Boolean = false,//是否推荐页
    val isHaveFun: Boolean = false,
    override val layoutId: Int = R.layout.template_media_staggered
) : BaseItemProvider<TemplateMediaStaggered>() {

    override fun convert(helper: BaseViewHolder, templateItem: TemplateMediaStaggered) {
        //设置大图比例
        helper.itemView.findViewById<ImageView>(R.id.ivMediaStaggeredImage).run {
            val layoutParams = this.layoutParams as ConstraintLayout.LayoutParams
            // dimensionRatio takes a ConstraintLayout ratio string such as "16:9", and the params
            // are reassigned so the view relayouts. The same string picks the cover URL below:
            // only exactly "1:1" uses squareImageUrl.
            layoutParams.dimensionRatio = templateItem.media.imageRatio
            this.layoutParams = layoutParams
        }
        //加载封面图片
        helper.itemView.findViewById<ImageView>(R.id.ivMediaStaggeredImage)
            .loadImage(if (templateItem.media.imageRatio == "1:1") templateItem.media.squareImageUrl else templateItem.media.imageUrl,
                ImageOptions().apply {
                    // Only the top two corners are rounded, and the dp radius is converted to px
                    // here.
                    this.topLeftRadius = radius.dpToPx()
                    this.topRightRadius = radius.dpToPx()
                })
        // Float equality selects the drawables: exactly 12f or 14f get their own pair, and any
        // other radius, for example 16f, falls through to the radius-20 pair.
        when (radius) {
            12f -> {
                helper.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                    .setBackgroundResource(R.drawable.shape_solid_bg_color_three_12)
                helper.itemView.findViewById<ImageView>(R.id.ivMediaStaggeredImage)
                    .setBackgroundResource(R.drawable.shape_solid_bg_color_seventeen_top_left_right_12)
            }

            14f -> {
                helper.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                    .setBackgroundResource(R.drawable.shape_solid_bg_color_three_14)
                helper.itemView.findViewById<ImageView>(R.id.ivMediaStaggeredImage)
                    .setBackgroundResource(R.drawable.shape_solid_bg_color_seventeen_top_left_right_14)
            }

            else -> {
                helper.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                    .setBackgroundResource(R.drawable.shape_solid_bg_color_three_20)
                helper.itemView.findViewById<ImageView>(R.id.ivMediaStaggeredImage)
                    .setBackgroundResource(R.drawable.shape_solid_bg_color_seventeen_top_left_right_20)
            }
        }

        //vip视显
        if ((isRecommendPage && !recommendIconIsShow) || isHaveFun) {
            // The badge is hidden when isHaveFun is set, or on the recommend page while
            // recommendIconIsShow is false; with isRecommendPage true and recommendIconIsShow true
            // it stays visible.
            helper.itemView.findViewById<ImageView>(R.id.ivVipFlag).visibility = View.GONE
        } else {
            // Visibility is set back explicitly because a recycled holder may have had the badge
            // hidden; vipFlag then gets the subscript type, a fixed 1, needVip and the radius.
            helper.itemView.findViewById<ImageView>(R.id.ivVipFlag).visibility = View.VISIBLE
            helper.itemView.findViewById<ImageView>(R.id.ivVipFlag)
                .vipFlag(
                    templateItem.media.subscriptType,
                    1,
                    templateItem.media.needVip,
                    radius
                )
        }
        //播放记录
        helper.itemView.findViewById<LinearLayout>(R.id.llPlayRecordContainer).visibility =
            if (templateItem.media.playRecordIndex != null && templateItem.media.playRecordPercent.isNullOrEmpty()
                    .not()
            ) View.VISIBLE else View.GONE
        // The visibility set just above is read back, so the texts are filled only when
        // playRecordIndex is non-null and playRecordPercent is neither null nor empty.
        if (helper.itemView.findViewById<LinearLayout>(R.id.llPlayRecordContainer).visibility == View.VISIBLE) {
            helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordIndexText).text =
                String.format(
                    context.getStringCompat(R.string.sub_episode_index_text),
                    templateItem.media.playRecordIndex
                )
            //重置文字风格
            helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordPercentText).text =
                templateItem.media.playRecordPercent
            // Copying the index text's typeface gives the percent text the same font style.
            helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordPercentText).typeface =
                helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordIndexText).typeface

        }
        //标签显示
        helper.itemView.findViewById<SadaTextView>(R.id.tvMediaStaggeredUpdateCount).text =
            if (templateItem.media.finished) context.getStringCompat(R.string.media_finished_text) else String.format(
                context.getStringCompat(R.string.media_update_count_text),
                templateItem.media.updateCount
            )

        //名称显示
        helper.itemView.findViewById<SadaTextView>(R.id.tvMediaStaggeredName).text =
            templateItem.media.name

        //描述文案显示
        helper.itemView.findViewById<SadaTextView>(R.id.tvMediaStaggeredDesc).text =
            templateItem.media.description

        // The click handler is rebound on every bind so it captures this templateItem; the report
        // carries pageId, fixed strings and the item's position as text, e.g. position 3 gives
        // "3".
        helper.itemView.singleClick {
            mediaClick(
                templateItem.media,
                TemplateReportData(
                    pageId,
                    "有声书瀑布流",
                    "2",
                    templateItem.position.toString(),
                    "album",
                    templateItem.media.albumNameCn
                )
            )
        }


    }


}

/*
 * Binds one full-width horizontal media row for a multi-type list adapter, using the holder's
 * layout position to tell whether the row is first, last or in the middle. The first row shows two
 * top spacers and a top-rounded background, the last row shows a bottom spacer and a
 * bottom-rounded background, and middle rows get a flat color, so consecutive rows read as one
 * card. The image ratio, image URL, VIP badge, update text and click report all come from
 * templateItem.media.
 */
package com.example.sadas.brvah.provider

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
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
 * @Description
 * 全宽
 *
 */

@SuppressLint("SetTextI18n")
class MediaFullHorizontalProvider(val mediaClick: (MediaInfo, TemplateReportData) -> Unit,
                                  val pageId: String,
                                  override val itemViewType: Int = 12,
                                  val radius: Float,
                                  val isRecommendPage: Boolean = false,
                                  override val layoutId: Int = R.layout.template_media_horizontal)
    : BaseItemProvider<TemplateMediaHorizontal>() {

    override fun convert(helper: BaseViewHolder, templateItem: TemplateMediaHorizontal) {

        // Visibility is set both ways on every bind because holders are recycled; v_empty3 stays
        // hidden when the adapter or its data is null, since the size comparison is then false.
        helper.itemView.findViewById<View>(R.id.v_empty).visibility = if (helper.layoutPosition == 0) View.VISIBLE else View.GONE
        helper.itemView.findViewById<View>(R.id.v_empty2).visibility = if (helper.layoutPosition == 0) View.VISIBLE else View.GONE
        helper.itemView.findViewById<View>(R.id.v_empty3).visibility = if (helper.layoutPosition + 1 == getAdapter()?.data?.size) View.VISIBLE else View.GONE


        helper.itemView.findViewById<ImageView>(R.id.ivMediahorizontalImage).apply {
            val param = this.layoutParams as ConstraintLayout.LayoutParams
            param.dimensionRatio = templateItem.media.imageRatio//设置宽高比
            // Assigning layoutParams back requests a new layout, so the changed dimensionRatio
            // takes effect.
            layoutParams = param
        }
        // Only the exact ratio string "1:1" selects squareImageUrl; any other value, such as
        // "16:9", uses imageUrl.
        helper.itemView.findViewById<ImageView>(R.id.ivMediahorizontalImage).loadImage(
                if (templateItem.media.imageRatio == "1:1") templateItem.media.squareImageUrl else templateItem.media.imageUrl
                , options = ImageOptions().apply {
            setCornersRadius(radius.dpToPx().toInt())
        })
        // For a three-item list, position 0 gets the top-rounded shape, 1 the flat color and 2 the
        // bottom-rounded shape; a single item takes this first branch and gets only the top shape.
        if (helper.layoutPosition == 0) {
            helper.itemView.findViewById<ConstraintLayout>(R.id.cslContainer).setBackgroundResource(R.drawable.shape_solid_bg_color_three_top_left_right_20)
        } else {
            if (helper.layoutPosition + 1 == getAdapter()?.data?.size) {
                helper.itemView.findViewById<ConstraintLayout>(R.id.cslContainer).setBackgroundResource(R.drawable.shape_solid_bg_color_three_bottom_left_right_20)
            } else {
                helper.itemView.findViewById<ConstraintLayout>(R.id.cslContainer).setBackgroundColor(ContextCompat.getColor(context, R.color.text_color_three))
            }
        }
        helper.itemView.findViewById<ImageView>(R.id.ivMediahorizontalImage).setBackgroundResource(R.drawable.shape_solid_bg_color_seventeen_10)

        // recommendIconIsShow is a shared store value read on each bind, so the badge is hidden
        // only on the recommend page while that value is false, and is shown everywhere else.
        if (isRecommendPage && !recommendIconIsShow) {
            helper.itemView.findViewById<ImageView>(R.id.ivVipFlag).visibility = View.GONE
        } else {
            helper.itemView.findViewById<ImageView>(R.id.ivVipFlag).visibility = View.VISIBLE
            helper.itemView.findViewById<ImageView>(R.id.ivVipFlag).vipFlag(templateItem.media.subscriptType,
                    1,
                    templateItem.media.needVip,
                    3.4f.dpToPx())
        }


        helper.itemView.findViewById<SadaTextView>(R.id.tvMediahorizontalUpdateCount).text = if (templateItem.media.finished) {
            context.getStringCompat(R.string.media_finished_text)
        } else {
            // Unfinished media fill updateCount into the format resource, while finished media
            // show the fixed resource text instead.
            String.format(context.getStringCompat(R.string.media_update_count_text), templateItem.media.updateCount)
        }

        helper.itemView.findViewById<SadaTextView>(R.id.tvMediahorizontalName).text = templateItem.media.name
        helper.itemView.findViewById<SadaTextView>(R.id.tvMediahorizontalDesc).text = templateItem.media.description
        // The report's position comes from templateItem.position rather than the holder's layout
        // position, and its type code is the literal "12".
        helper.itemView.singleClick {
            mediaClick.invoke(templateItem.media,
                    TemplateReportData(pageId,
                            "有声书横向全宽",
                            "12",
                            templateItem.position.toString(),"album",templateItem.media.albumNameCn))

        }
    }
}

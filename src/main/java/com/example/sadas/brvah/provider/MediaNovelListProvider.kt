/*
 * Binds one novel entry into a card and picks the card's background from where the row sits. It
 * fills in the cover, title, play count and description, shows up to two tags, and passes a click
 * to the supplied callback. A row whose template position is 0 gets rounded top corners. The row
 * at the end of the adapter data gets rounded bottom corners, and rows in between get a flat
 * color, so consecutive rows read as one rounded block.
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
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.ImageOptions
import com.example.sadas.view.SadaTextView

/**
 * Serves view type 18 by default; mediaClick receives the clicked media with its report data, and
 * pageId is copied into every report.
 */
class MediaNovelListProvider(
    val mediaClick: ((media: MediaInfo, reportData: TemplateReportData) -> Unit),
    val pageId: String,
    override val itemViewType: Int = 18,
    override val layoutId: Int = R.layout.item_novel_store_more_fun
) :
    BaseItemProvider<TemplateMediaNovelList>() {

    @SuppressLint("SetTextI18n", "CutPasteId")
    override fun convert(helper: BaseViewHolder, item: TemplateMediaNovelList) {

        val itemView = helper.itemView

        //当前的位置为第一个的话，那么就是上边的圆角
        if (item.position == 0) {
            itemView.findViewById<ConstraintLayout>(R.id.cl_content)
                .setBackgroundResource(R.drawable.shape_solid_bg_color_three_top_left_right_20)
        } else {
            //判断最后一个的位置
            val isLast = getAdapter()?.data?.let { helper.layoutPosition + 1 == it.size } ?: false
            // The last row is found from the holder's layout position, not item.position: with 5
            // items in the adapter data, layoutPosition 4 gives 4 + 1 == 5. With no adapter or
            // data, the row counts as not last.
            if (isLast) {
                itemView.findViewById<ConstraintLayout>(R.id.cl_content)
                    .setBackgroundResource(R.drawable.shape_solid_bg_color_three_bottom_left_right_20) /*设置背景*/
            } else {
                itemView.findViewById<ConstraintLayout>(R.id.cl_content)
                    .setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.text_color_three))/*设置背景颜色*/
            }
        }



        itemView.findViewById<ImageView>(R.id.iv_cover).loadImage(item.media.imageUrl, ImageOptions().apply {
            cornersRadius = 10f.dpToPx().toInt()
        })
        itemView.findViewById<SadaTextView>(R.id.tv_title).text = item.media.name
        itemView.findViewById<SadaTextView>(R.id.tv_ydl).text = item.media.playCount.toString()
        itemView.findViewById<SadaTextView>(R.id.tv_desc).text = item.media.description

        // Blank pieces are dropped, so "a,,b" gives [a, b] and an empty tagNames gives an empty
        // list, which hides both tag views; tags past the second are not shown.
        val tagList = item.media.tagNames.split(",").filterNot { it.isBlank() }

        itemView.findViewById<SadaTextView>(R.id.tv_lab1).visibility =
            if (tagList.isNotEmpty()) View.VISIBLE else View.GONE
        itemView.findViewById<SadaTextView>(R.id.tv_lab2).visibility =
            if (tagList.size > 1) View.VISIBLE else View.GONE

        itemView.findViewById<SadaTextView>(R.id.tv_lab1).text = tagList.getOrNull(0) ?: ""
        itemView.findViewById<SadaTextView>(R.id.tv_lab2).text = tagList.getOrNull(1) ?: ""

        // The report carries the page id, a fixed source label, the code "8" and the item's
        // position as a string.
        itemView.singleClick {
            mediaClick.invoke(
                item.media,
                TemplateReportData(
                    pageId,
                    "小说首页瀑布流",
                    "8",
                    item.position.toString(),
                    item.media.jumpType,
                    item.media.albumNameCn
                )
            )
        }
    }
}

/*
 * Turns a list of MediaInfo into rank cards showing cover, rank badge, name, play count and
 * comma-separated type tags. Clicks go to the owning MediaTopRankListProvider's mediaClick, with
 * its pageId and the TemplateTopRank's instanceName in the report. Two lists are kept: data drives
 * what is shown and the rank badge, while mediaList only supplies the reported position.
 */
package com.example.sadas.brvah.provider

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.rankTop
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView
import com.wp.flowlayout_lib.FlowLayout

/**
 * data is copied with toMutableList, so later changes to the caller's list do not reach the
 * adapter.
 */
class MediaTopRankAdapter(
    private val provider: MediaTopRankListProvider,
    private val templateItem: TemplateTopRank,
    private val mediaList: List<MediaInfo>,
    data: List<MediaInfo>
) :
    BaseQuickAdapter<MediaInfo, BaseViewHolder>(R.layout.item_media_top_rank, data.toMutableList()) {

    override fun convert(holder: BaseViewHolder, item: MediaInfo) {
        holder.itemView.findViewById<ImageView>(R.id.ivMediaTopRankImage).loadImage(item.imageUrl,
            ImageOptions().apply {
                this.cornersRadius = 8f.dpToPx().toInt()
            })
        // The rank is the index of the first equal item in the adapter's data, so equal duplicates
        // share a rank and an absent item gives -1.
        holder.itemView.findViewById<ImageView>(R.id.ivRankFlag)
            .rankTop(data.indexOf(item), 8f)
        holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTopRankName).text = item.name
        holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTopRankPlayCount).text =
            item.playCount.toString()
        // Tags are cleared first because the holder is recycled; without this each rebind would
        // append another set of tags.
        holder.itemView.findViewById<FlowLayout>(R.id.flMediaTopRankType).removeAllViews()
        if (item.typeName.isEmpty()) {
            holder.itemView.findViewById<FlowLayout>(R.id.flMediaTopRankType).visibility = View.GONE
        } else {
            // The names are split on commas without trimming: "Drama,Comedy" gives two tags, while
            // "Drama, Comedy" keeps the leading space on the second.
            val typeList = item.typeName.split(",")
            typeList.forEach {
                holder.itemView.findViewById<FlowLayout>(R.id.flMediaTopRankType).addView(
                    SadaTextView(context).apply {
                        text = it
                        textSize = 9f
                        setTextColor(this.context.getColorCompat(R.color.text_color_fourteen))
                        setBackgroundResource(R.drawable.shape_solid_bg_color_fifteen_3)
                        this.setPadding(
                            5f.dpToPx().toInt(),
                            3f.dpToPx().toInt(),
                            5f.dpToPx().toInt(),
                            3f.dpToPx().toInt()
                        )
                    }
                )
            }
            holder.itemView.findViewById<FlowLayout>(R.id.flMediaTopRankType).visibility =
                View.VISIBLE
        }
        holder.itemView.singleClick {
            // The reported position is looked up in mediaList rather than data, and is -1 if the
            // item is not in that list.
            provider.mediaClick(
                item,
                TemplateReportData(
                    provider.pageId,
                    templateItem.instanceName,
                    "6",
                    mediaList.indexOf(item).toString(),
                    item.jumpType,
                    item.albumNameCn
                )
            )
        }
    }
}

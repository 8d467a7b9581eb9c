/*
 * Binds a titled grid module whose entries are shown in a nested RecyclerView. Each bind builds a
 * fresh inner adapter over a copy of templateItem.mediaList, adds the spacing decoration only once
 * per list view, and forces right-to-left layout on the item view. Clicking an inner entry hands
 * that MediaInfo to mediaClick, together with a report record holding the entry's index in the
 * module list.
 */
package com.example.sadas.brvah.provider

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.brvah.decoration.GridItemAverageSpaceDecoration
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

@SuppressLint("SetTextI18n")
class MediaLatticeProvider(val mediaClick: (MediaInfo, TemplateReportData) -> Unit,
                           val spanCount: Int,
                           val pageId: String,
                           override val itemViewType: Int = 17,
                           override val layoutId: Int = R.layout.template_media_lattice) : BaseItemProvider<TemplateMediaLattice>() {


    override fun convert(helper: BaseViewHolder, templateItem: TemplateMediaLattice) {
        helper.itemView.findViewById<SadaTextView>(R.id.tv_recommend_list_title).text = templateItem.instanceName
        val mediaList = templateItem.mediaList
        // Copying with toMutableList keeps changes made through the inner adapter away from
        // templateItem.mediaList, and assigning this adapter later replaces whatever the recycled
        // list view showed before.
        val adapter: BaseQuickAdapter<MediaInfo, BaseViewHolder> =
                object : BaseQuickAdapter<MediaInfo, BaseViewHolder>(
                        R.layout.item_novel_store_recommend, templateItem.mediaList.toMutableList()) {
                    override fun convert(holder: BaseViewHolder, item: MediaInfo) {
                        // Inner covers use a fixed 10dp corner radius, converted to pixels and
                        // truncated to an integer.
                        holder.itemView.findViewById<ImageView>(com.example.sadas.R.id.iv_cover).loadImage(item.imageUrl,
                                options = ImageOptions().apply { setCornersRadius(10f.dpToPx().toInt()) })
                        holder.itemView.findViewById<SadaTextView>(R.id.tv_title).text = item.name
                        holder.itemView.singleClick {
                            // indexOf returns the first equal entry, so duplicate MediaInfo values
                            // in one module all report the lower index.
                            mediaClick.invoke(item,
                                    TemplateReportData(
                                            pageId,
                                            templateItem.instanceName,
                                            "7",
                                            mediaList.indexOf(item).toString(),
                                            item.jumpType, item.name))
                        }
                    }
                }
        // Rebinding must not stack another spacing decoration onto the same list
        if (helper.itemView.findViewById<RecyclerView>(R.id.rv_recommend).itemDecorationCount == 0) {
            helper.itemView.findViewById<RecyclerView>(R.id.rv_recommend).addItemDecoration(GridItemAverageSpaceDecoration(12f))
        }
        helper.itemView.findViewById<RecyclerView>(R.id.rv_recommend).adapter = adapter

        // This is set on every bind, and child views left at the default inherited direction also
        // lay out right to left.
        helper.itemView.layoutDirection=View.LAYOUT_DIRECTION_RTL
    }
}

/*
 * Binds the recommendation cards: each provider claims one view type and fills its template into a
 * layout, often a nested grid or a banner. Taps go to a callback with a TemplateReportData built
 * from the page id, the block name, a type string and a position. Some blocks also report an
 * exposure event on bind when their watcher flag is set. MediaBatchProvider holds the paging that
 * two subclasses share; each picks the item layout, column count and batch size, and may extend
 * bind.
 */
package com.example.sadas.brvah.provider

import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaInfo
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.store.isUy
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseBannerAdapter

/**
 * Builds new options on each call; for example, 8f gives 8dp corners converted to pixels.
 */
private fun rounded(dp: Float) = ImageOptions().apply { cornersRadius = dp.dpToPx().toInt() }

/** With a visibility watcher a block reports that it was shown. */
private fun reportExposure(watch: Boolean, pageId: String, name: String, tabId: Int) {
    // Sent on every bind, so a block that is bound again reports again; the view type is sent as
    // the tab string and the position is always "0".
    if (watch) ReportDataHelper.reportEvent("eventExposure", TemplateReportData(pageId, name, tabId.toString(), "0", "template", name))
}

/** A banner of media pictures; [showDot] shows which page is current. */
class MediaBannerProvider(
    val pageId: String,
    val mediaClick: (MediaInfo, TemplateReportData) -> Unit,
    private val showDot: Boolean = false,
    private val supportVisibilityWatcher: Boolean = false
) : BaseItemProvider<TemplateMediaBanner>() {
    override val itemViewType = 1
    override val layoutId = R.layout.template_media_banner

    override fun convert(helper: BaseViewHolder, item: TemplateMediaBanner) {
        // The indicator is kept so that the page callback below can update its text.
        val indicator = helper.getView<TextView>(R.id.tvBannerIndicator).apply { isVisible = showDot }
        helper.getView<BannerViewPager<MediaInfo>>(R.id.bvpMediaBanner).apply {
            setAdapter(object : BaseBannerAdapter<MediaInfo>() {
                override fun getLayoutId(viewType: Int) = R.layout.item_media_banner

                override fun bindData(holder: com.zhpan.bannerview.BaseViewHolder<MediaInfo>, data: MediaInfo, position: Int, pageSize: Int) {
                    holder.itemView.findViewById<ImageView>(R.id.ivMediaBanner).loadImage(data.imageUrl, rounded(8f))
                    holder.itemView.singleClick {
                        // The reported position is the banner page index passed to bindData.
                        mediaClick(data, TemplateReportData(pageId, item.instanceName, "1", position.toString(), data.jumpType, data.albumNameCn))
                    }
                }
            })
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Shows a 1-based index, for example "1/4" on page 0 and "4/4" on page 3 of
                    // four pictures.
                    indicator.text = "${position + 1}/${item.mediaList.size}"
                }
            })
            // Hands the pictures to the banner after its adapter and page callback are set.
            create(item.mediaList)
        }
        reportExposure(supportVisibilityWatcher, pageId, item.instanceName, itemViewType)
    }
}

/** A grid of categories, four a row. */
class MediaTypeGridProvider(
    private val pageId: String,
    private val click: (MediaTypeInfo, TemplateReportData) -> Unit
) : BaseItemProvider<TemplateMediaType>() {
    override val itemViewType = 3
    override val layoutId = R.layout.template_media_type

    override fun convert(helper: BaseViewHolder, item: TemplateMediaType) {
        helper.getView<RecyclerView>(R.id.rvMediaTypeList).apply {
            // A new four-column layout manager and adapter are made on every bind, over a copy of
            // typeList.
            layoutManager = GridLayoutManager(context, 4)
            adapter = object : BaseQuickAdapter<MediaTypeInfo, BaseViewHolder>(R.layout.item_media_type, item.typeList.toMutableList()) {
                override fun convert(holder: BaseViewHolder, type: MediaTypeInfo) {
                    holder.setText(R.id.tvMediaTypeText, if (isUy()) type.name else type.nameCn)
                    holder.getView<ImageView>(R.id.ivMediaTypeImage)
                        .loadImage(type.imageUrl, ImageOptions().apply { placeholder = R.drawable.shape_oval_bg_color_seventeen })
                    holder.itemView.singleClick {
                        // The position comes from indexOf, which returns the first entry equal to
                        // type; "13" is sent as the type string.
                        click(type, TemplateReportData(pageId, "发现页金刚区", "13", item.typeList.indexOf(type).toString(), "0", "0"))
                    }
                }
            }
        }
    }
}

/** An activity picture. */
class MediaActivityProvider(
    private val click: (TemplateMediaActivityType, TemplateReportData) -> Unit,
    private val pageId: String
) : BaseItemProvider<TemplateMediaActivityType>() {
    override val itemViewType = 4
    override val layoutId = R.layout.template_media_activity

    override fun convert(helper: BaseViewHolder, item: TemplateMediaActivityType) {
        helper.getView<ImageView>(R.id.iv_media_activity).loadImage(item.mMediaInfo.imageUrl, rounded(8f))
        helper.itemView.singleClick {
            // The report uses type "4", position "0" and the media's jumpType and name.
            click(item, TemplateReportData(pageId, "活动", "4", "0", item.mMediaInfo.jumpType, item.mMediaInfo.name))
        }
    }
}

/**
 * A titled block showing its media [batchSize] at a time in [columns] columns; the change button
 * (shown with [showChangeBtn] when there is more than one batch) shows the next batch.
 */
abstract class MediaBatchProvider(
    val pageId: String,
    val mediaClick: (MediaInfo, TemplateReportData) -> Unit,
    private val changeText: String,
    private val showChangeBtn: Boolean,
    private val supportVisibilityWatcher: Boolean,
    private val itemLayout: Int,
    private val columns: Int,
    private val batchSize: Int
) : BaseItemProvider<TemplateMediaTurn>() {
    /**
     * Each subclass supplies itemViewType, which also becomes the type string in click and
     * exposure reports.
     */
    override val layoutId = R.layout.template_media_turn

    /**
     * Open so that a subclass can bind more fields after the cover and title.
     */
    open fun bind(holder: BaseViewHolder, media: MediaInfo) {
        holder.getView<ImageView>(R.id.iv_cover).loadImage(media.imageUrl, rounded(8f))
        holder.setText(R.id.tv_title, media.name)
    }

    override fun convert(helper: BaseViewHolder, item: TemplateMediaTurn) {
        helper.setText(R.id.tvTurnTitle, item.instanceName)
        val adapter = object : BaseQuickAdapter<MediaInfo, BaseViewHolder>(itemLayout) {
            override fun convert(holder: BaseViewHolder, media: MediaInfo) {
                bind(holder, media)
                holder.itemView.singleClick {
                    // The position is the index in the whole mediaList, not in the current batch.
                    mediaClick(media, TemplateReportData(pageId, item.instanceName, itemViewType.toString(),
                        item.mediaList.indexOf(media).toString(), media.jumpType, media.albumNameCn))
                }
            }
        }
        helper.getView<RecyclerView>(R.id.rvTurnMedia).also {
            it.layoutManager = GridLayoutManager(context, columns)
            it.adapter = adapter
        }
        // The batch index lives only in this bind's closure, so binding the card again starts at
        // the first batch.
        var batch = 0
        adapter.setList(item.mediaList.take(batchSize))
        helper.getView<TextView>(R.id.tvTurnChange).apply {
            // Shown only when there is more than one batch: with batchSize 6, a list of 6 hides it
            // and a list of 7 shows it.
            isVisible = showChangeBtn && item.mediaList.size > batchSize
            text = changeText
            singleClick {
                // Advances while the next batch starts inside the list, else wraps to 0. For
                // example, with 14 items and batchSize 6, batch 0 shows items 0–5, batch 1 shows
                // 6–11 and batch 2 shows 12–13; then 3*6=18 is not less than 14, so it wraps to 0.
                batch = if ((batch + 1) * batchSize < item.mediaList.size) batch + 1 else 0
                adapter.setList(item.mediaList.drop(batch * batchSize).take(batchSize))
            }
        }
        reportExposure(supportVisibilityWatcher, pageId, item.instanceName, itemViewType)
    }
}

/** Covers with titles, [spanCount] a row, two rows a batch. */
class MediaTurnProvider(
    mediaClick: (MediaInfo, TemplateReportData) -> Unit,
    spanCount: Int,
    changeText: String,
    pageId: String,
    showChangeBtn: Boolean = false,
    supportVisibilityWatcher: Boolean = false
) : MediaBatchProvider(pageId, mediaClick, changeText, showChangeBtn, supportVisibilityWatcher,
    R.layout.item_novel_store_recommend, spanCount, spanCount * 2) {
    /**
     * The batch passed above is two full rows, for example six covers when spanCount is 3.
     */
    override val itemViewType = 5
}

/** Rows of albums with their descriptions, three a batch. */
class MediaAlbumRecommendListProvider(
    pageId: String,
    mediaClick: (MediaInfo, TemplateReportData) -> Unit,
    showChangeBtn: Boolean = false,
    supportVisibilityWatcher: Boolean = false
) : MediaBatchProvider(pageId, mediaClick, getStringCompat(null, R.string.change_batch_text), showChangeBtn,
    supportVisibilityWatcher, R.layout.item_media_album_recommend, 1, 3) {
    /**
     * One column with three rows a batch; the change text comes from a string resource.
     */
    override val itemViewType = 10

    override fun bind(holder: BaseViewHolder, media: MediaInfo) {
        super.bind(holder, media)
        holder.setText(R.id.tv_desc, media.description)
    }
}

/** A titled rank list. */
class MediaTopRankListProvider(
    val pageId: String,
    val mediaClick: (MediaInfo, TemplateReportData) -> Unit
) : BaseItemProvider<TemplateTopRank>() {
    override val itemViewType = 7
    override val layoutId = R.layout.template_media_top_rank

    override fun convert(helper: BaseViewHolder, item: TemplateTopRank) {
        helper.setText(R.id.tvTopRankTitle, item.instanceName)
        // A new MediaTopRankAdapter is set on every bind.
        helper.getView<RecyclerView>(R.id.rvTopRank).adapter = MediaTopRankAdapter(this, item, item.mediaList, item.mediaList)
    }
}
